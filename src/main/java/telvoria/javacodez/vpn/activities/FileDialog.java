/*
 * Lets the user walk folders and pick one file: the launching intent's extras give the title and
 * the start folder, tapping a folder lists it in place, and tapping a file returns its path under
 * RESULT_PATH with RESULT_OK and closes.
 */
package telvoria.javacodez.vpn.activities;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.Arrays;

import unnamed.StringDecoder;

public class FileDialog extends ListActivity {
    public static final String RESULT_PATH = "RESULT_PATH";
    /**
     * Folder now shown; item taps resolve names against it.
     */
    private File folder;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getIntent().getStringExtra(StringDecoder.decode(3293514314909206815L)));
        showFolder(new File(getIntent().getStringExtra(StringDecoder.decode(3293514594082081055L))));
    }

    private void showFolder(File folder) {
        this.folder = folder;
        String[] names = folder.list();
        // list() returns null for an unreadable path or for a path that is not a folder, which
        // then shows as an empty list.
        if (names == null) {
            names = new String[0];
        }
        Arrays.sort(names);
        setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        File file = new File(folder, (String) list.getItemAtPosition(position));
        if (file.isDirectory()) {
            showFolder(file);
        } else {
            setResult(RESULT_OK, new Intent().putExtra(RESULT_PATH, file.getPath()));
            finish();
        }
    }
}
