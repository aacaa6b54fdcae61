/*
 * Lets the user pick a playlist file from external storage in a dialog list, starting at the
 * external storage root. showDirectory fills the file list and the adapter's labels side by side,
 * so a clicked position indexes both. A clicked folder is shown in its place, while a clicked file
 * is passed to FileMover as a local path and the dialog closes. onDestroy lowers the AppClass
 * dialog count that the caller raised when it opened this dialog.
 */
package dc.iptv.fileexplorer;

import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import dc.iptv.AppClass;
import dc.iptv.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Browses external storage for a playlist: a folder opens, ".." goes up and a file is handed to
 * FileMover. Its caller counts it as an open dialog, so closing it uncounts it.
 */
public class StorageExplorer extends DialogFragment {
    /**
     * Holds the File behind each row, in the same order as the adapter's labels, so row i maps to
     * files.get(i).
     */
    private final List<File> files = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        ListView list = (ListView) inflater.inflate(R.layout.storage_explorer, container, false);
        adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                File file = files.get(position);
                if (file.isDirectory()) {
                    showDirectory(file);
                } else {
                    new FileMover((AppCompatActivity) getActivity(), false, file.getPath());
                    dismiss();
                }
            }
        });
        showDirectory(Environment.getExternalStorageDirectory());
        return list;
    }

    /**
     * Both lists are cleared and refilled together. The parent, where one exists, comes first as
     * "..", then the children follow in File sort order, with a "/" after each folder name.
     */
    private void showDirectory(File directory) {
        files.clear();
        adapter.clear();
        if (directory.getParentFile() != null) {
            files.add(directory.getParentFile());
            adapter.add("..");
        }
        // listFiles gives null when the folder cannot be read, which leaves only the ".." row.
        File[] children = directory.listFiles();
        if (children != null) {
            Arrays.sort(children);
            for (File child : children) {
                files.add(child);
                adapter.add(child.isDirectory() ? child.getName() + "/" : child.getName());
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ((AppClass) getActivity().getApplication()).unRegisterDialog();
    }
}
