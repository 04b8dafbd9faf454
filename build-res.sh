#!/usr/bin/env bash
# Links the app's and the AARs' resources with Debian's aapt, generates R, and unpacks the AARs'
# classes into target/classes (Maven puts no AAR on a class path). Run by Maven in generate-sources.
set -e -o pipefail
cd "$(dirname "$0")"
t=target
fw=/usr/share/android-framework-res/framework-res.apk
if ! command -v aapt >/dev/null || [ ! -f $fw ] || ! command -v unzip >/dev/null; then
  apt-get update -qq && apt-get install -y -qq aapt android-framework-res unzip >/dev/null
fi
rm -rf $t/aar-res $t/generated-sources/r
mkdir -p $t/classes $t/aar-res $t/generated-sources/r
res=() pkgs=()
for aar in $t/aars/*.aar; do
  name=$(basename "$aar" .aar)
  d=$t/aar-res/$name
  mkdir -p $d
  unzip -qo "$aar" -d $d
  unzip -qo $d/classes.jar -d $t/classes
  for j in $d/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $t/classes; done
  [ -d $d/res ] || continue
  # aapt v1 against API 29 reads neither the newer folders nor these newer forms.
  rm -rf $d/res/*-v3[0-9]* $d/res/*-v3[0-9]
  find $d/res -name '*.xml' -path '*values*' -exec perl -0pi -e '
    s/<id name="([^"]+)"\s*\/>/<item type="id" name="$1"\/>/g;
    s/<attr format="[^"]*" name="(android:[^"]+)"/<attr name="$1"/g;
    s/<dimen name="([^"]+)">([^<]*%)<\/dimen>/<item type="dimen" name="$1">$2<\/item>/g;
    s/<attr name="android:lStar"\/>/<attr format="float" name="android_lStar"\/>/g;' {} +
  res+=(-S $d/res)
  if [ -s $d/R.txt ]; then
    pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1))
  fi
done
# Library layouts name ids before their @+id; declare every one.
mkdir -p $t/aar-res/ids/values
{ echo '<resources>'
  grep -rhoP '@\+id/\K\w+' $t/aar-res/*/res 2>/dev/null | sort -u | sed 's/.*/<item type="id" name="&"\/>/'
  echo '</resources>'; } > $t/aar-res/ids/values/ids.xml
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --no-crunch -M src/main/AndroidManifest.xml -I $fw \
  -S src/main/res "${res[@]}" -S $t/aar-res/ids -A src/main/assets \
  --extra-packages "$extra" -F $t/beaverbrowser.ap_ -J $t/generated-sources/r
