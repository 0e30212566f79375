/*
 * Displays a text log file kept in the app's external files directory, read on a background task
 * and shown in a single TextView, with buttons to copy it, clear it or leave. onCreateView
 * inflates the layout and binds views through ButterKnife. onActivityCreated asks the media
 * scanner to index the file and starts the read, calling applyHostState(true). The task's callback
 * fills the text and calls applyHostState(false). onDestroyView unbinds, which sets mMessage to
 * null, so the late callback checks that field before using it.
 */
package com.lanretix.dezilla.activity;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.lanretix.dezilla.common.LogUtil;
import com.lanretix.povodata.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Shows the app's log file, lets the user copy it to the clipboard or empty it, and returns to
 * the main screen.
 */
public class LogCheckFragment extends BaseFragment {

	private Unbinder unbinder;
	@BindView(R.id.message) TextView mMessage;

	public static File getLogFile(Context context) {
		return new File(context.getExternalFilesDir(null), "dezilla_log.txt");
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		File logFile = getLogFile(getActivity());
		// MediaScannerConnection takes an array of paths; scanning lets the media store index the
		// file's current state.
		String[] paths = new String[] {
				logFile.getAbsolutePath()
		};
		MediaScannerConnection.scanFile(getActivity(), paths, null, null);
		// The task starts before the text is blanked. onPostExecute runs on the main thread, which
		// is busy running this method, so the callback can't fire until the lines below have
		// cleared the text and called applyHostState(true).
		new ReadFileAsyncTask(logFile, new ReadFileAsyncTask.OnCompleteListener() {
			@Override
			public void onComplete(String msg) {
				// The read finishes later on the main thread, so the activity may already be gone;
				// without this check setText would touch a finished screen. The view may be gone too
				// (mMessage unbound); onActivityCreated reads the log again when it comes back.
				if (getActivity() != null && !getActivity().isFinishing()) {
					if (mMessage != null)
						mMessage.setText(msg);
					applyHostState(false);
				}
			}
		}).execute();
		mMessage.setText("");
		applyHostState(true);
	}

	@OnClick(R.id.button_close)
	void onClickClose() {
		returnHostToMain();
	}

	@OnClick(R.id.button_copy)
	void onClickCopy() {
		// Copies whatever the TextView shows at that moment: empty until the read completes, or
		// the fixed error text if the read failed.
		ClipData.Item item = new ClipData.Item(mMessage.getText());
		// The clip is labelled "text_data" and declared as plain text.
		ClipDescription description =
				new ClipDescription("text_data", new String[]{ClipDescription.MIMETYPE_TEXT_PLAIN});
		ClipData clip = new ClipData(description, item);
		ClipboardManager clipboardManager =
				(ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
		clipboardManager.setPrimaryClip(clip);
	}

	@OnClick(R.id.button_clear)
	void onClickClear() {
		File logFile = getLogFile(getActivity());
		// The result of delete is ignored. If deletion fails, createNewFile below returns false
		// and no scan is requested.
		if (logFile.exists())
			//noinspection ResultOfMethodCallIgnored
			logFile.delete();
		mMessage.setText("");

		// mkdir creates only the last directory level and its result is ignored. If the parent
		// still doesn't exist, createNewFile throws an IOException, which is caught and logged.
		logFile.getParentFile().mkdir();
		try {
			// createNewFile returns true only when it actually made a new file, so the scan runs
			// only after a real recreate.
			if (logFile.createNewFile()) {
				String[] paths = new String[] {
						logFile.getAbsolutePath()
				};
				MediaScannerConnection.scanFile(getActivity(), paths, null, null);
			}
		} catch (IOException e) {
			LogUtil.logDebugWithError("LogCheckFragment", "onClickClear", e);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LogUtil.logDebug("LogCheckFragment", "onCreateView: savedInstanceState=" + savedInstanceState);
		// Without a container there is nothing to inflate into, so no view and no bindings are
		// created.
		if (container == null)
			return null;
		View view = inflater.inflate(R.layout.fragment_logcheck, container, false);
		// The Unbinder is kept so onDestroyView can release the bound views.
		unbinder = ButterKnife.bind(this, view);
		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		unbinder.unbind();
	}

	/**
	 * Static nested class, so it reaches the fragment only through the listener passed in.
	 */
	private static class ReadFileAsyncTask extends AsyncTask<Void, Void, String> {

		interface OnCompleteListener {
			void onComplete(String msg);
		}

		final File file;
		final OnCompleteListener listener;

		ReadFileAsyncTask(File file, OnCompleteListener listener) {
			this.file = file;
			this.listener = listener;
		}

		@Override
		protected String doInBackground(Void... voids) {

			// Makes sure the parent folder exists. A missing file still makes FileInputStream
			// throw FileNotFoundException, an IOException, which leads to the error message below.
			file.getParentFile().mkdir();
			try {
				FileInputStream inputStream = new FileInputStream(file);
				BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
				String line;
				// Each line is rejoined with a trailing \n, so a file holding lines "a" and "b"
				// comes back as "a\nb\n" whatever line ending it used; an empty file gives an
				// empty string.
				String content = "";

				while ((line = reader.readLine()) != null)
					content += line + "\n";

				reader.close();
				inputStream.close();

				return content;

			} catch (IOException e) {
				LogUtil.logWarnWithError("LogCheckFragment", "ReadFileAsyncTask", e);
				// On any read failure the error is logged, and a fixed message string is shown in
				// place of the content.
				return "読み込みエラー";
			}
		}

		@Override
		protected void onPostExecute(String msg) {
			super.onPostExecute(msg);
			// Runs on the main thread, so the listener may touch views.
			listener.onComplete(msg);
		}
	}
}
