/*
 * Shows the signed-in user's account number, names, gender and avatar, and saves edits made to
 * them. It finishes at once when AccountService reports no current user. initData copies that user
 * into the views. onClick picks a new avatar through a gallery-then-crop chain in
 * onActivityResult, and the chosen bitmap is kept in newAvatar. On save, the names, the checked
 * gender and newAvatar go to AccountService.modifyAccountInfo in a background ApiInvocationTask,
 * which closes the screen on success or toasts the message on failure.
 */
package com.prisavel.app.car.app;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.prisavel.app.car.entity.Account;
import com.prisavel.app.car.entity.Gender;
import com.prisavel.app.car.service.AccountService;
import com.prisavel.app.car.task.ApiInvocationTask;
import com.loopj.android.image.SmartImageView;
import com.loopj.android.image.WebImage;
import com.prisaren.util.DialogUtils;
import com.prisaren.util.PhotoUtils;
import com.solveren.enen.R;

public class AccountSettingActivity extends HeaderActivity implements View.OnClickListener {
    private SmartImageView accountAvatar;
    private TextView accountNum;
    private EditText niceName, realName;
    private RadioGroup genderGroup;
    private RadioButton radioMale, radioFemale, radioUnknown;
    /**
     * Stays null until a crop result with a bitmap arrives, so a save with no new photo passes
     * null as the avatar argument.
     */
    private Bitmap newAvatar;
    AccountService accountService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        accountService = ((AndroidApplication) getApplication()).getService(AccountService.class);
        // Returns before setContentView, so with no user none of the view fields are ever
        // assigned.
        if (accountService.currentUser() == null) {
            finish();
            return;
        }
        setContentView(R.layout.activity_account_setting);
        setTitle(R.string.account_setting);
        accountNum = (TextView) findViewById(R.id.account);
        niceName = (EditText) findViewById(R.id.nick_name);
        genderGroup = (RadioGroup) findViewById(R.id.gender_group);
        radioMale = (RadioButton) findViewById(R.id.radio_male);
        radioFemale = (RadioButton) findViewById(R.id.radio_female);
        radioUnknown = (RadioButton) findViewById(R.id.radio_secrecy);
        realName = (EditText) findViewById(R.id.real_name);
        accountAvatar = (SmartImageView) findViewById(R.id.account_avatar);
        TextView save = (TextView) findViewById(R.id.save);
        findViewById(R.id.avatar_row).setOnClickListener(this);
        niceName.setOnClickListener(this);
        realName.setOnClickListener(this);
        save.setOnClickListener(this);
        initData();
    }

    private void initData() {
        // Reads the user again rather than reusing onCreate's check, so the null guard below keeps
        // this safe to call on its own.
        Account cur = accountService.currentUser();
        if (cur != null) {
            accountNum.setText(cur.getAccountNum());
            niceName.setText(cur.getNiceName());
            realName.setText(cur.getRealName());
            // Anything other than Male or Female, including a null gender, checks the "secrecy"
            // button, which saveAccountInfo later maps back to Unknown.
            if (cur.getGender() == Gender.Male) {
                radioMale.setChecked(true);
            } else if (cur.getGender() == Gender.Female) {
                radioFemale.setChecked(true);
            } else {
                radioUnknown.setChecked(true);
            }
            String avatar = cur.getPortrait();
            // A remote portrait URL is loaded asynchronously into the view; without one, a bundled
            // drawable is shown instead.
            if (avatar != null) {
                WebImage image = new WebImage(avatar);
                accountAvatar.setImage(image);
            } else {
                accountAvatar.setImageResource(R.drawable.logout_icon);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.avatar_row:
                // Request code 2 marks the gallery pick; onActivityResult turns its result into a
                // crop request with code 1.
                Intent intentPick = PhotoUtils.getPickPhotoFromGalleryWithoutCrop(null);
                startActivityForResult(intentPick, 2);
                break;
            case R.id.nick_name:
                DialogUtils.showModifyDialog(this, niceName.getText().toString(), getString(R.string.please_nice_name), (TextView) v, -1, 8, Boolean.FALSE);
                break;
            case R.id.real_name:
                DialogUtils.showModifyDialog(this, realName.getText().toString(), getString(R.string.please_real_name), (TextView) v, -1, 8, Boolean.FALSE);
                break;
            case R.id.save:
                saveAccountInfo();
                break;
            default:
                break;
        }

    }

    @SuppressWarnings("unchecked")
    private void saveAccountInfo() {
        // Starts at Unknown so that the secrecy button, or no checked button, both save as
        // Unknown.
        Gender gender = Gender.Unknown;
        if (genderGroup.getCheckedRadioButtonId() == R.id.radio_male) {
            gender = Gender.Male;
        } else if (genderGroup.getCheckedRadioButtonId() == R.id.radio_female) {
            gender = Gender.Female;
        }
        // doInBackgroundInternal reads the execute arguments by position (context, nickname, real
        // name, gender, avatar), so the order passed to execute must match those casts.
        new ApiInvocationTask<Object, Object>(this) {
            @Override
            protected Object doInBackgroundInternal(Object... params) {
                accountService.modifyAccountInfo((Context) params[0], (String) params[1], (String) params[2], (Gender) params[3], (Bitmap) params[4]);
                return accountService.currentUser();
            }

            @Override
            protected void onPostExecuteInternal(Object result) {
                // Shows the success toast before finish so the message still appears after this
                // screen closes.
                Toast.makeText(AccountSettingActivity.this, R.string.change_info, Toast.LENGTH_LONG).show();
                finish();
                super.onPostExecuteInternal(result);
            }

            @Override
            protected void onInvocationFailed(String status, String message) {
                super.onInvocationFailed(status, message);
                // Uses the application context because the toast is built from a callback rather
                // than directly from this activity.
                Toast.makeText(getApplicationContext(), message,
                        Toast.LENGTH_SHORT).show();
            }
        }.execute(this, niceName.getText().toString(), realName.getText().toString(), gender, newAvatar);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results are ignored, and an empty crop result leaves the avatar view
        // unchanged while still clearing newAvatar.
        if (resultCode == RESULT_OK) {
            if (requestCode == 1 && data != null) {
                Bitmap avatarImage = data.getParcelableExtra("data");
                newAvatar = avatarImage;
                if (avatarImage != null) {
                    accountAvatar.setImageBitmap(avatarImage);
                }
            } else if (requestCode == 2 && data != null) {
                // The picked image's URI is cropped with the arguments 100 and 100; its result
                // comes back here with request code 1.
                startActivityForResult(PhotoUtils.getSystemCropImageIntent(data.getData(), 100, 100), 1);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
