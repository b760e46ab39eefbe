/*
 * Collects feedback and hands it to an installed mail app. The user enters an address and a
 * suggestion and can choose to attach logs. Send is enabled unless both fields are empty and the
 * log box is unchecked. On send, the network is checked, the address is validated, and a mailto
 * intent is started whose subject carries the address; it can also attach a file made by merging
 * the log directory, after which only the merged file is left there.
 */
package milero.activity.setting;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.camera.anim.ApplicationUtils;
import com.camera.anim.FileUtils;
import com.camera.anim.MediaFiles;
import com.camera.anim.PrefsUtil;
import com.camera.anim.ToastUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import milero.activity.BaseActivity;
import milero.activity.R;
import milero.share.sns.ShareUtils;

public class FeedbackActivity extends BaseActivity implements TextWatcher, View.OnClickListener {
    private Button sendButton;
    private ImageButton backButton;
    private EditText emailEdit;
    private EditText suggestionEdit;
    private CheckBox attachLogCheckBox;
    /**
     * Starts true to match the checkbox. Sending reads this field, which also drives the send
     * button.
     */
    private boolean attachLog = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        ApplicationUtils.tileBackground(findViewById(R.id.layout_root));
        initViews();
    }

    private void initViews() {
        emailEdit = (EditText) findViewById(R.id.feedback_email_et);
        emailEdit.addTextChangedListener(this);
        suggestionEdit = (EditText) findViewById(R.id.feedback_suggestion_et);
        suggestionEdit.addTextChangedListener(this);
        attachLogCheckBox = (CheckBox) findViewById(R.id.attach_log_checkbox);
        // The box is checked before the listener is attached, so the listener does not fire while
        // sendButton is still unassigned.
        attachLogCheckBox.setChecked(true);
        attachLogCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                attachLog = isChecked;
                // Same rule as afterTextChanged: the button is disabled only when both fields are
                // empty and logs are not attached.
                if (emailEdit.getText().length() == 0 && suggestionEdit.getText().length() == 0
                        && attachLog == false) {
                    sendButton.setEnabled(false);
                } else {
                    sendButton.setEnabled(true);
                }
                // The choice is stored in preferences, but this screen starts checked either way.
                PrefsUtil.putBoolean("feedback_with_system_log", isChecked);
            }
        });
        backButton = (ImageButton) findViewById(R.id.back_butn);
        backButton.setOnClickListener(this);
        sendButton = (Button) findViewById(R.id.send_butn);
        sendButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.back_butn:
            finish();
            break;
        case R.id.send_butn: {
            String suggestion = suggestionEdit.getText().toString();
            // A network type of 0 stops the send with a toast, before the address is even read.
            int networkType = ShareUtils.getNetworkType(FeedbackActivity.this);
            if (networkType == 0) {
                ToastUtil.show(FeedbackActivity.this, R.string.networkError, Toast.LENGTH_LONG);
            } else {
                String email = emailEdit.getText().toString();
                // An empty address never matches, so an address is needed even when the button was
                // enabled by the suggestion or the log box.
                if (!isValidEmail(email)) {
                    ToastUtil.show(FeedbackActivity.this, R.string.email_error,
                            Toast.LENGTH_LONG);
                } else {
                    sendFeedbackEmail(email, suggestion,
                            attachLog);
                }
            }
            break;
        }
        default:
            break;
        }
    }

    private boolean isValidEmail(String email) {
        Pattern pattern = Pattern.compile("\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*");
        Matcher matcher = pattern.matcher(email);
        return matcher.matches();
    }

    private void sendFeedbackEmail(String email, String suggestion, boolean attachLog) {
        String mailto = "mailto:support@mail.example";
        Uri uri = Uri.parse(mailto);
        // ACTION_SENDTO with a mailto URI limits resolution to apps that handle mail.
        Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
        StringBuffer sb = new StringBuffer();
        // The subject is a fixed prefix, the user's address and fixed tags, joined by '#'.
        sb.append("T#").append(email).append("#1139#contact from product# Suggestion for MileRo");
        intent.putExtra(Intent.EXTRA_SUBJECT, sb.toString());
        intent.putExtra(Intent.EXTRA_TEXT, suggestion);
        if (attachLog) {
            // The log is attached only when merging produced an existing file; otherwise the mail
            // goes without an attachment.
            File attachFile = collectLogFile();
            if (attachFile != null && attachFile.exists()) {
                intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(attachFile));
            }
        }
        Intent.createChooser(intent, getResources().getString(R.string.setting_feedback));
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            showToast(R.string.setting_no_mail_client);
        }
    }

    // Merges the log files into one file and removes the rest; a merged file under an hour old is reused.
    private File collectLogFile() {
        File target = new File(MediaFiles.getLogDir() + "milero_error_log.txt");
        if (target.exists()) {
            long lastModified = target.lastModified();
            long currentTime = System.currentTimeMillis();
            // 3600000 ms is one hour. An older merged file is deleted and recreated empty before
            // merging again.
            if (currentTime - lastModified < 3600000) {
                return target;
            } else {
                target.delete();
                try {
                    target.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } else {
            try {
                target.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        ArrayList<File> files = new ArrayList<File>();

        File logDir = new File(MediaFiles.getLogDir());
        // Top-level files other than the target are taken whole. Each subdirectory contributes
        // only its last three names in sorted order: 5 names give indices 4, 3, 2, and 2 names
        // give 1, 0.
        for (File file : logDir.listFiles()) {
            if (file.isFile()) {
                if (!file.equals(target)) {
                    files.add(file);
                }
            } else {
                String[] list = file.list();
                Arrays.sort(list);
                int listLen = list.length;
                for (int i = listLen - 1; i > listLen - 4; i--) {
                    // Skips negative indices for subdirectories holding fewer than three entries.
                    if (i >= 0) {
                        File logFile = new File(file.getAbsoluteFile() + File.separator + list[i]);
                        files.add(logFile);
                    }
                }
            }
        }

        // With nothing to merge, null is returned and the freshly created empty target stays in
        // place.
        if (files.size() == 0) {
            return null;
        }

        FileWriter fileWriter = null;
        try {
            // Opens in append mode. Because the target was just created empty, only this run's
            // content ends up in it.
            fileWriter = new FileWriter(target, true);
            for (File file : files) {
                FileInputStream inputStream = null;
                try {
                    inputStream = new FileInputStream(file);
                    byte[] buff = new byte[8192];
                    int readLen = -1;
                    while ((readLen = inputStream.read(buff)) > 0) {
                        // Each 8192-byte chunk is decoded to a String on its own, using the
                        // default charset, before it is written.
                        fileWriter.write(new String(buff, 0, readLen));
                    }
                    // A separator line follows each file's content.
                    fileWriter.write("============================================\n");
                } catch (Exception e) {
                    // A read failure on one file is logged, and the loop moves on to the next
                    // file.
                    e.printStackTrace();
                } finally {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fileWriter != null) {
                try {
                    fileWriter.flush();
                    fileWriter.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // Every entry except the merged file, subdirectories included, is passed to
        // FileUtils.deletePath.
        File dir = new File(MediaFiles.getLogDir());
        for (File file : dir.listFiles()) {
            String absolutePath = file.getAbsolutePath();
            if(!absolutePath.equals(target.getAbsolutePath())){
                FileUtils.deletePath(file.getAbsolutePath());
            }
        }
        // The target is returned even when some reads or the write failed, so the attachment may
        // be partial.
        return target;
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Runs after every edit in either field; keep this rule in step with the checkbox
        // listener.
        if (emailEdit.getText().length() == 0 && suggestionEdit.getText().length() == 0
                && attachLog == false) {
            sendButton.setEnabled(false);
        } else {
            sendButton.setEnabled(true);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }
}
