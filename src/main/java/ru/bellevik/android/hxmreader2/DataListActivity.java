package ru.bellevik.android.hxmreader2;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.FileUtils;

/**
 * Lists every recorded .dat file below the external files folder, uploaded/ included, as its path
 * relative to that folder. A tap opens the file in DataViewActivity.
 */
public class DataListActivity extends ListActivity {
	private List<String> fileNames = new ArrayList<String>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		File root = getExternalFilesDir(null);
		for (File file : FileUtils.listFiles(root, new String[] { "dat" }, true)) {
			fileNames.add(root.toURI().relativize(file.toURI()).getPath());
		}
		Collections.sort(fileNames);
		setListAdapter(new ArrayAdapter<String>(this, R.layout.data_list, R.id.data_list_item_text, fileNames));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Intent intent = new Intent(this, DataViewActivity.class);
		intent.putExtra("FILE_NAME", fileNames.get(position));
		startActivity(intent);
	}
}
