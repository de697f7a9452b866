/*
 * Keeps one current folder, starting at external storage, and lists its folders and .pgn files
 * sorted by name regardless of case, with folders marked by a trailing slash. Tapping a folder, or
 * pressing the up or storage button, changes the folder and rebuilds the list through getFileList.
 */
package com.telbeza.chess;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Browses folders and .pgn files from external storage. A picked file's absolute path is returned
 * under "com.telbeza.file" with RESULT_OK.
 */
public class FileManagerActivity extends ListActivity {
	public static String TAG = "FileManagerActivity";
	
	File currentFolder;
	
	ListAdapter adapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		requestWindowFeature(Window.FEATURE_PROGRESS);
		
		setContentView(R.layout.filemanager);
		
		currentFolder = Environment.getExternalStorageDirectory();
		getFileList();
	}
	
	private void getFileList() {
		System.out.println("getFileList()");
		// listFiles returns null when the folder cannot be read or is not a directory, which
		// leaves the list empty.
		File[] children = currentFolder.listFiles(new PgnFileFilter());
		ArrayList<String> files = new ArrayList<String>();
		if (children!=null) {
			for (int i=0; i<children.length; i++) {
				files.add(children[i].getName() + (children[i].isDirectory() ? "/" : ""));
			}
		}
		Collections.sort(files, new StringComparator());
		adapter = new ArrayAdapter<String>(this, R.layout.filemanager_item, files);
		setListAdapter(adapter);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		if (adapter!=null) {
			String fileString = (String) adapter.getItem(position);
			// The shown name is resolved against the current folder.
			File file = new File(currentFolder, fileString);
			if (file != null) {
				if(file.isDirectory()){
					currentFolder = file;
					getFileList();
				} else {
					Log.d(TAG, "File Selected");
					Intent result = new Intent();
					Bundle b = new Bundle();
					b.putString("com.telbeza.file", file.getAbsolutePath());
					result.putExtras(b);
					setResult(RESULT_OK, result);
					finish();
				}
			}
			super.onListItemClick(l, v, position, id);
		}
	}

	/**
	 * Finishes without setting a result.
	 */
	public void onBackAction(View v) {
		finish();
	}
	
	public void onSdAction(View v) {
		currentFolder = Environment.getExternalStorageDirectory();
		getFileList();
	}
	
	public void onUpAction(View v) {
		// The path keeps a .. segment rather than being shortened, so each step up makes it
		// longer, for example .../Music/..; a path returned later can contain these segments too.
		File newFile = new File(currentFolder, "../");
		if (newFile!=null) currentFolder = newFile;
		getFileList();
	}
	
	class PgnFileFilter implements FileFilter {
		public boolean accept(File pathname) {
			// Folders always pass. Files pass when their name ends in .pgn in any case, such as
			// Game.PGN.
			return pathname.isDirectory() || pathname.getName().toLowerCase().endsWith(".pgn");
		}
	}
	
	public class StringComparator implements Comparator<String> {

		public int compare(String object1, String object2) {
			// Lowercasing makes the order ignore case, so b.pgn sorts before C/.
			return object1.toLowerCase().compareTo(object2.toLowerCase());
		}
		
	}
}
