/*
 * Lets the user pick the folder photos are saved to by walking the directory tree one level at a
 * time. currentPath is the folder being listed and selectedPath is the saved choice. refreshList
 * rebuilds entries from currentPath, and the adapter draws one row per entry, with a leading "..."
 * row for going up. Tapping a row changes currentPath. Ticking a row's check box stores that
 * folder through MediaFiles.setPhotoDir and closes the screen.
 */
package milero.activity.setting;

import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.camera.anim.ApplicationUtils;
import com.camera.anim.FileUtils;
import com.camera.anim.MediaFiles;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

import milero.activity.BaseActivity;
import milero.activity.R;

public class FileBrowserActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    private TextView parentPathView;
    private ListView pathListView;
    private FileEntryAdapter adapter;

    /**
     * Holds bare folder names, not full paths, plus "..." at index 0 when going up is allowed; row
     * positions, check box tags and the initial selection all use these plain names.
     */
    private ArrayList entries = new ArrayList();
    private String selectedPath;
    private String currentPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_filebrowser);
        ApplicationUtils.tileBackground(findViewById(R.id.activity_root));

        initPaths();
        initViews();

    }

    private void initPaths() {

        // Browsing starts one level above the saved folder, so the saved folder appears as a
        // ticked row in the first listing.
        selectedPath = MediaFiles.getPhotoDir();
        currentPath = FileUtils.getParentDir(selectedPath);//上层文件夹;

    }

    private void initViews() {

        findViewById(R.id.back_butn).setOnClickListener(this);
        pathListView = (ListView) findViewById(R.id.path_listview);
        pathListView.setOnItemClickListener(this);
        adapter = new FileEntryAdapter();
        pathListView.setAdapter(adapter);
        parentPathView = (TextView) findViewById(R.id.parent_path);

        refreshList();
        // refreshList has already filled entries, so indexOf looks for the saved folder's name in
        // the first listing and scrolls the list to it.
        pathListView.setSelection(entries.indexOf(FileUtils.getBaseName(selectedPath)));

    }

    private void refreshList() {
        parentPathView.setText(currentPath);
        // File.list() is null when the path is unreadable or not a directory; populateList then
        // offers only the parent row.
        populateList(new File(currentPath).list());
        adapter.notifyDataSetChanged();

    }

    private void populateList(String[] fileList) {
        entries.clear();
        if (fileList != null) {
            for (String name : fileList) {
                if (name.startsWith(".")) {
                    continue;
                }
                // currentPath is joined to the name with no separator between them, so it must
                // already end with one; enterFolder keeps that true.
                String path = currentPath + name;
                // Any path that starts with the app's root dir is hidden unless it equals that
                // root exactly.
                if (path.startsWith(MediaFiles.getRootDir()) && !path.equals(MediaFiles.getRootDir())) {
                    continue;
                }
                File file = new File(path);
                // Only writable directories are listed; plain files and read-only folders are
                // dropped.
                if (file.isDirectory() && file.canWrite()) {
                    entries.add(name);
                }
            }
        }
        // Sorting runs before "..." is inserted, so the up row always stays first.
        Collections.sort(entries);
        // The up row is left out at the parent of external storage, compared case-insensitively,
        // which makes that folder the top of browsing.
        if (!currentPath.equalsIgnoreCase(FileUtils.getParentDir(Environment.getExternalStorageDirectory().getAbsolutePath()))) {
            entries.add(0, "...");
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_butn:
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        String entry = (String) entries.get(position);
        if (entry.equals("...")) {
            goToParent();
        } else {
            enterFolder(entry);
        }
    }

    private void goToParent() {
        // Moves up one level and relists.
        currentPath = FileUtils.getParentDir(currentPath);
        refreshList();
    }

    private void enterFolder(String path) {
        // The name is appended with a trailing separator, so later joins in populateList and
        // getView still produce well-formed paths.
        currentPath += path;
        currentPath += File.separator;
        refreshList();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            String parentPath = FileUtils.getParentDir(Environment.getExternalStorageDirectory().getAbsolutePath());
            // At the top folder the screen closes, and the key still goes on to super. At the
            // storage folder itself, the key is left to default handling. Anywhere else it moves
            // up a level and is consumed.
            if (currentPath.equals(parentPath)) {
                finish();
            } else if (!currentPath.equalsIgnoreCase(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator)) {
                goToParent();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    private class FileEntryAdapter extends BaseAdapter implements View.OnTouchListener {

        public int getCount() {
            return entries.size();
        }

        public Object getItem(int position) {
            return entries.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup viewGroup) {

            String entry = (String) entries.get(position);
            if (convertView == null) {
                convertView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.item_filebrowser, null);
            }

            CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.folder_checkbox);
            if (entry.equals("...")) {
                // The up row gets no check box and a null tag, so the tag lookup in onTouch never
                // matches it.
                checkBox.setTag(null);
                checkBox.setVisibility(View.INVISIBLE);
            } else {
                checkBox.setTag(entry);
                checkBox.setVisibility(View.VISIBLE);
            }

            ((TextView) convertView.findViewById(R.id.folder_name)).setText((String) entries.get(position));
            // The comparison includes the trailing separator and ignores case, matching how
            // onTouch builds selectedPath.
            if (selectedPath.equalsIgnoreCase(currentPath + entry + File.separator)) {
                checkBox.setChecked(true);
            } else {
                checkBox.setChecked(false);
            }
            checkBox.setOnTouchListener(this);
            return convertView;
        }

        public boolean onTouch(View v, MotionEvent event) {
            // On ACTION_UP this listener runs before the box's own click toggles it, so isChecked
            // still shows the state from before the tap.
            if (v.getId() == R.id.folder_checkbox && event.getAction() == MotionEvent.ACTION_UP) {
                if (((CheckBox) v).isChecked()) {
                    finish();
                    return true;
                } else {
                    // The previous choice's box is found by its folder-name tag. It is null when
                    // that row is not on screen.
                    CompoundButton toClear = (CompoundButton) pathListView.findViewWithTag(FileUtils.getBaseName(selectedPath));
                    if (toClear != null) {
                        toClear.setChecked(false);
                    }

                    selectedPath = currentPath + v.getTag().toString() + File.separator;
                    MediaFiles.setPhotoDir(selectedPath);
                    finish();
                }
            }
            // Returning false lets the check box handle the touch itself, including the toggle.
            return false;
        }

    }

}
