/*
 * Four-page import wizard built on WizardActivity. Page fragments find their data objects through
 * getStep, using the keys createPage gives them. Each data object reports changes through
 * dataChanged, so the buttons refresh. The system folder picker supplies the source tree; its
 * result either advances from the intro or starts the import. startImport shows a non-cancellable
 * progress dialog and passes the answers to ImageCleanupTask.
 */
package com.evletro.beaverbrowser.wizardpager;

import app.data.CleanupData;
import app.data.FolderData;
import app.data.PageData;
import app.data.Step1Data;
import app.data.Step4Data;
import app.database.ImageCleanupTask;
import app.settings.StringIds;
import app.wizard.CleanupFragment;
import app.wizard.FolderFragment;
import app.wizard.Step1Fragment;
import app.wizard.Step4Fragment;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.Fragment;

/**
 * Import wizard started from the image vault's folder list: intro (Next picks the source folder
 * tree), destination vault folder, delete the originals or not, and a last page whose Finish runs
 * ImageCleanupTask. The task shows the result and then finishes this activity.
 */
public class ImageStashImportWizardActivity extends WizardActivity
{
	/**
	 * Built during field initialisation. WizardActivity's fields are initialised first, so
	 * dataChanged is already set here.
	 */
	private final Step1Data step1Data = new Step1Data(dataChanged);
	private final FolderData folderData = new FolderData(dataChanged);
	private final CleanupData cleanupData = new CleanupData(dataChanged);
	private final Step4Data step4Data = new Step4Data(dataChanged);

	/**
	 * Null until the picker returns a tree. A cancelled picker leaves it unchanged.
	 */
	private DocumentFile sourceFolder;
	/**
	 * Created again by each startImport and passed to ImageCleanupTask.
	 */
	public ProgressDialog progressDialog;

	/**
	 * Registered as a field initializer, so the registration happens before the activity starts,
	 * as registerForActivityResult requires.
	 */
	public ActivityResultLauncher<Intent> pickSourceLauncher = registerForActivityResult(
			new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>()
	{
		@Override
		public void onActivityResult(ActivityResult activityResult)
		{
			// A cancelled picker (result not OK or no data) leaves the wizard on its current page.
			if (activityResult.getResultCode() == RESULT_OK && activityResult.getData() != null)
			{
				sourceFolder = DocumentFile.fromTreeUri(ImageStashImportWizardActivity.this,
						activityResult.getData().getData());

				// A picker opened from the last page means Finish was pressed, so the import
				// starts at once. A picker opened from the intro moves the wizard to the folder
				// page.
				if (isLastPage())
					startImport();
				else
					pager.setCurrentItem(pager.getCurrentItem() + 1);
			}
		}
	});

	@Override
	public PageData getStep(final String key)
	{
		// These keys match those given to newInstance in createPage. Any other key, including
		// "step1", gets step1Data.
		if ("step2".equals(key))
			return folderData;
		if ("step3".equals(key))
			return cleanupData;
		if ("step4".equals(key))
			return step4Data;
		return step1Data;
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		setUp(savedInstanceState, StringIds.importImages);
	}

	@Override
	protected int pageCount()
	{
		// Keeps the pager to positions 0..3, so createPage's default branch only ever builds the
		// last page.
		return 4;
	}

	@Override
	protected Fragment createPage(int position)
	{
		switch (position)
		{
			case 0:
				return Step1Fragment.newInstance("step1");
			case 1:
				return FolderFragment.newInstance("step2");
			case 2:
				return CleanupFragment.newInstance("step3");
			default:
				// Position 3, the last page.
				return Step4Fragment.newInstance("step4");
		}
	}

	/**
	 * Positions 1 and 2 only advance. On the last page with a source already chosen, Finish
	 * imports at once.
	 */
	@Override
	protected void onNext(int position)
	{
		// The intro page's Next, and Finish while no source is chosen, open the picker.
		if (position == 0 || (isLastPage() && sourceFolder == null))
			pickSourceLauncher.launch(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE));
		else if (isLastPage())
			startImport();
		else
			pager.setCurrentItem(position + 1);
	}

	private void startImport()
	{
		// Each import builds a fresh dialog and replaces the public field.
		progressDialog = new ProgressDialog(this);
		progressDialog.setTitle(getString(StringIds.importingTitle));
		progressDialog.setMessage(getString(StringIds.progressMessage));
		progressDialog.setIndeterminate(false);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		// Back and outside taps cannot close it; only code can dismiss it.
		progressDialog.setCancelable(false);
		// The answers are read at Finish time. getBoolean gives false and getString gives null
		// when a page never stored its key. Both routes here come after a picker result or after a
		// check that sourceFolder is set.
		progressDialog.show();

		// Read by ImageCleanupTask.doInBackground as: remove originals, destination folder id,
		// source folder tree.
		new ImageCleanupTask(progressDialog, this).execute(
				cleanupData.getData().getBoolean("cleanup"),
				folderData.getData().getString("folderid"),
				sourceFolder);
	}
}
