package jp.co.dranorix.habapp.main;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import jp.co.dranorix.habapp.bean.SubscriptionInfoData;
import jp.co.dranorix.habapp.util.HttpManager;
import jp.co.dranorix.habapp.util.JSONUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SubscriptionActivity extends RnbBaseActivity {

    /**
     * One flag per photo slot, cleared when that slot's upload succeeds.
     */
    boolean uploading1;
    boolean uploading2;
    boolean uploading3;

    int windowHeight;
    int windowWidth;

    EditText ssPhotoNoteText;
    EditText ssPhotoNoteText2;
    EditText ssPhotoNoteText3;
    ImageView photoImg;
    ImageView photoImg2;
    ImageView photoImg3;

    LinearLayout subscriptionConfirmLayout;
    LinearLayout subscriptionContributionLayout;
    LinearLayout subscriptionEndLayout;

    Uri photoFileUri;
    String photoFilePath;
    Uri photoFileUri2;
    String photoFilePath2;
    Uri photoFileUri3;
    String photoFilePath3;
    String photoFilePathTmp;
    String photoFilePathTmp2;
    String photoFilePathTmp3;

    /**
     * Slot 1–3 that the next picker result fills.
     */
    int selectedPhotoButtonNo;

    SubscriptionInfoData selectData;

    AlertDialog.Builder dispHomeDialog;

    private String mKoukokuTiming;
    private FirebaseAnalytics mFirebaseAnalytics;
    private InterstitialAd mInterstitialAd;
    private boolean hasKoukokuFinished;

    /**
     * Copies the chosen image for slot 1–3 into the cache dir and returns false for any other slot
     * or a failure. The prefixes a/b/c keep the three slots apart when they share uniqFilename,
     * and the source extension is kept.
     */
    private boolean saveTempPhoto(String uniqFilename, int selectPhotoNo) {
        boolean result = true;
        Uri fileUri = null;
        String filePath = "";
        String tmpPath;
        if (selectPhotoNo == 1) {
            photoFilePathTmp = getCacheDir().getAbsolutePath() + "/" + "a" + uniqFilename + "." + getExtension(photoFilePath);
            tmpPath = photoFilePathTmp;
            fileUri = photoFileUri;
            filePath = photoFilePath;
        } else if (selectPhotoNo == 2) {
            photoFilePathTmp2 = getCacheDir().getAbsolutePath() + "/" + "b" + uniqFilename + "." + getExtension(photoFilePath2);
            tmpPath = photoFilePathTmp2;
            fileUri = photoFileUri2;
            filePath = photoFilePath2;
        } else if (selectPhotoNo == 3) {
            photoFilePathTmp3 = getCacheDir().getAbsolutePath() + "/" + "c" + uniqFilename + "." + getExtension(photoFilePath3);
            tmpPath = photoFilePathTmp3;
            fileUri = photoFileUri3;
            filePath = photoFilePath3;
        } else {
            return false;
        }
        InputStream input = null;
        ReadableByteChannel ch = null;
        FileChannel out = null;
        FileOutputStream outStream = null;
        try {
            // From API 29 (Android 10) the image is read through its content URI; older versions
            // open the stored file path directly.
            if (Build.VERSION.SDK_INT >= 29) { //android10対応
                input = this.getContentResolver().openInputStream(fileUri) ;
            } else {
                input = new FileInputStream(filePath);
            }
        } catch (FileNotFoundException e) {
            Log.d("FileNotFoundException", e.getMessage());
            result = false;
        }
        if (input == null) {
            return false;
        }
        try {
            ch = Channels.newChannel(input);
            outStream = new FileOutputStream(tmpPath);
            out = outStream.getChannel();
            ByteBuffer buf = ByteBuffer.allocate(4096);
            while (true) {
                // Only -1 ends the copy; a read of 0 bytes just loops again. flip readies the
                // buffer for writing and clear readies it for the next read.
                if (ch.read(buf) == -1) break;
                buf.flip();
                out.write(buf);
                buf.clear();
            }
        } catch (IOException e) {
            result = false;
            return result;
        } finally {
            if (input != null) {
                try { input.close(); } catch (IOException e) { Log.d("input.close-IOE", e.getMessage()); result = false;}
            }
            if (ch != null) {
                try { ch.close(); } catch (IOException e) { Log.d("ch.close-IOE", e.getMessage()); result = false;}
            }
            if (outStream != null) {
                try { outStream.close(); } catch (IOException e) { Log.d("outStream.close-IOE", e.getMessage()); result = false;}
            }
            if (out != null) {
                try { out.close(); } catch (IOException e) { Log.d("out.close-IOE", e.getMessage()); result = false;}
            }
        }
        return result;
    }

    private void uploadPhoto(final int selectPhotoNo) {
        String path_ = "";
        if (selectPhotoNo == 1) {
            path_ = photoFilePathTmp;
        } else if (selectPhotoNo == 2) {
            path_ = photoFilePathTmp2;
        } else if (selectPhotoNo == 3) {
            path_ = photoFilePathTmp3;
        } else {
            return;
        }
        final String path = path_;
        AsyncTask<String, Void, String> httpPostTask = new AsyncTask<String, Void, String>() {

            @Override
            protected String doInBackground(String... params) {
                HttpManager client_ = new HttpManager();
                String json = null;
                try {
                    json = client_.doFileUpload("https://ap.photo-app.example/api/interface/prize/upload_prize_pic.php", "picture", params[0]);
                } catch (IOException e) {
                    Log.e("SubscriptionActivity", e.getMessage(), e);
                }
                return json;
            }


            @Override
            protected void onPostExecute(String json) {
                // A null response, an empty array, a non-zero code and a parse error all end the
                // same way: the confirm layout returns, the end layout hides and the error dialog
                // shows.
                if (json == null) {
                    subscriptionConfirmLayout.setVisibility(View.VISIBLE);
                    subscriptionEndLayout.setVisibility(View.GONE);
                    showSendErrorDialog();
                    return;
                }
                try {
                    JSONArray list = new JSONArray(json);
                    if (list.length() == 0) {
                        subscriptionConfirmLayout.setVisibility(View.VISIBLE);
                        subscriptionEndLayout.setVisibility(View.GONE);
                        showSendErrorDialog();
                        return;
                    }
                    JSONObject data = (JSONObject) list.get(0);
                    String responseCode = JSONUtils.optString(data, "responseCode");
                    if (!responseCode.equals("0")) {
                        subscriptionConfirmLayout.setVisibility(View.VISIBLE);
                        subscriptionEndLayout.setVisibility(View.GONE);
                        showSendErrorDialog();
                        return;
                    }
                    // Only a success (responseCode "0") clears the flag for this slot. A failed
                    // slot keeps its flag set, so later successes of other slots cannot reach
                    // setCompleted.
                    if (selectPhotoNo == 1) {
                        uploading1 = false;
                    } else if (selectPhotoNo == 2) {
                        uploading2 = false;
                    } else if (selectPhotoNo == 3) {
                        uploading3 = false;
                    }
                    // Completion fires once, on the last successful upload. Slots whose flag was
                    // never set count as done, because the fields start false.
                    if (!uploading1 && !uploading2 && !uploading3){
                        setCompleted();
                    }
                } catch (JSONException e) {
                    Log.e("SubscriptionActivity", e.getMessage(), e);
                    subscriptionConfirmLayout.setVisibility(View.VISIBLE);
                    subscriptionEndLayout.setVisibility(View.GONE);
                    showSendErrorDialog();
                    return;
                }
            }
        };
        // The thread-pool executor lets the uploads of several slots run at the same time rather
        // than one after another on the default serial executor.
        httpPostTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, path);
    }

    /**
     * ここから画面遷移について
     */
    private void setCompleted() {
        mFirebaseAnalytics.logEvent("hab_prize_end", new Bundle());

        // The interstitial shows only when one is loaded and the timing value is "3". Both
        // dismissal and a show failure drop the single-use ad and carry on, so the flow never
        // stalls on the ad.
        if (mInterstitialAd != null && "3".equals(mKoukokuTiming)) {
            findViewById(R.id.ssSendingLayout).setVisibility(View.GONE);
            findViewById(R.id.ssCompleteLayout).setVisibility(View.GONE);
            mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdDismissedFullScreenContent() {
                    mInterstitialAd = null;
                    checkAndMoveGachaPage();
                }
                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {
                    mInterstitialAd = null;
                    checkAndMoveGachaPage();
                }
            });
            mInterstitialAd.show(SubscriptionActivity.this);
        } else {
            checkAndMoveGachaPage();
        }
    }

    private void checkAndMoveGachaPage() {
        // Gacha use "1" opens the web gacha with its id and the stored rnb_id, or "" if unset.
        // finish() keeps this screen out of the back stack.
        if ("1".equals(selectData.getUse_gacha())) {
            int id = selectData.getGacha_Id();
            String uuid = SpAppPref.getPref(SubscriptionActivity.this).getString("rnb_id", "");
            Intent intent = new Intent(this, WebGachaActivity.class);
            String url = "https://ap.photo-app.example/api/gacha/gacha_play.php?gacha_id=" + id + "&uuid=" + uuid;
            intent.putExtra("url", url);
            startActivity(intent);
            finish();
        } else {
            // Without a gacha, the complete layout replaces the sending layout on this screen.
            findViewById(R.id.ssSendingLayout).setVisibility(View.GONE);
            findViewById(R.id.ssCompleteLayout).setVisibility(View.VISIBLE);
        }
    }

    /*
     * オーバーライドメソッド
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,Intent data) {
        //広告または写真選択アプリで帰ってきた場合
        if (requestCode == 10) {
            // Request 10 never reaches super or the photo handling below.
            if(resultCode == RESULT_OK) {
                hasKoukokuFinished=true;
                // afterRecreateByKoukoku runs only while the contribution layout is visible;
                // otherwise only the finished flag is recorded.
                if(subscriptionContributionLayout.getVisibility()==View.VISIBLE) {
                    afterRecreateByKoukoku();
                }
            }
            else if(resultCode == RESULT_CANCELED) {
                //キャンセルの場合には
                subscriptionConfirmLayout.setVisibility(View.GONE);
                subscriptionContributionLayout.setVisibility(View.VISIBLE);
            }
            return;
        }
        super.onActivityResult(requestCode, resultCode,data);
        /*
         *選択した画像のパスを取り出す
         */
        // 返ってきたのが画像で、かつ、RESULT_OKだったら
        Bitmap bmp=null;
        try{
            bmp = MediaStore.Images.Media.getBitmap(getContentResolver(), null);
        }catch (IOException e ){
            return;
        }catch (Exception e ){
            if(data==null){
                return;
            }
        }
        if (requestCode == 3 && resultCode == RESULT_OK && (data != null || bmp.getByteCount() != 0)) {
            String path="";
            String[] proj_ = { MediaStore.Images.Media.DATA };
            Cursor mCursor_= null;
            if (data == null && bmp.getByteCount()!=0) {
                mCursor_ = getContentResolver().query(null, proj_, null, null, null);
            }
            else {
                Uri uri = data.getData();
                mCursor_ = getContentResolver().query(uri, proj_, null, null, null);
            }
            mCursor_.moveToFirst();
            int column_index = mCursor_.getColumnIndex(proj_[0]);
            // The slot comes from selectedPhotoButtonNo. Values outside 1–3 store no path, so path
            // stays "".
            if (selectedPhotoButtonNo == 1) {
                photoFilePath = path = mCursor_.getString(column_index);
            } else if (selectedPhotoButtonNo == 2) {
                photoFilePath2 = path = mCursor_.getString(column_index);
            } else if (selectedPhotoButtonNo == 3) {
                photoFilePath3 = path = mCursor_.getString(column_index);
            }
            mCursor_.close();
            //サイズの確認
            BitmapFactory.Options opt = new BitmapFactory.Options();
            // A bounds-only decode fills outWidth and outHeight and returns no bitmap, so no pixel
            // memory is used just to measure the image.
            opt.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, opt);
            Bitmap image = null;
            // Each ratio compares the image side with the window side less 60 px. For a 4000x3000
            // image in a 1080x1920 window, x = 4000/1020 ≈ 3.92 and y = 3000/1860 ≈ 1.61, so y
            // fails the test and the image decodes at full size.
            float x = (opt.outWidth / (float) (windowWidth - 60));
            float y = (opt.outHeight / (float) (windowHeight - 60));
            // Both ratios must exceed 2 before downsampling, so maxsize is at least 2 and the loop
            // below always sets inSampleSize to 2 or more.
            if (x > 2 && y > 2) {
                BitmapFactory.Options opt2 = new BitmapFactory.Options();
                int i = 2;
//1/2, 1/4, 1/8　画像の縮小
                float z = x > y ? y : x;
                int maxsize = (int) Math.floor(z);
                while (i <= maxsize) {
                    opt2.inSampleSize = i;
                    i *= 2;
                }
//小さくして読み込み
                image = BitmapFactory.decodeFile(path, opt2);
                Log.v("image", "Sample Size: 1/" + opt2.inSampleSize);
            } else {
                //しょうふくしない
                image = BitmapFactory.decodeFile(path);
            }
            if(selectedPhotoButtonNo == 1) {
                ssPhotoNoteText.setVisibility(View.GONE);
                photoImg.setImageBitmap(image);
                findViewById(R.id.ssThumbLayout).setVisibility(View.VISIBLE);
            } else if (selectedPhotoButtonNo == 2) {
                ssPhotoNoteText2.setVisibility(View.GONE);
                photoImg2.setImageBitmap(image);
                findViewById(R.id.ssThumbLayout2).setVisibility(View.VISIBLE);
            } else if (selectedPhotoButtonNo == 3) {
                ssPhotoNoteText3.setVisibility(View.GONE);
                photoImg3.setImageBitmap(image);
                findViewById(R.id.ssThumbLayout3).setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Stores the path for the slot and rebuilds its thumbnail with the same sizing rule as a fresh
     * pick.
     */
    private void reCreateThumb(String path, int selectPhotoNo){
        if (selectPhotoNo == 1) {
            photoFilePath = path;
        } else if (selectPhotoNo == 2) {
            photoFilePath2 = path;
        } else if (selectPhotoNo == 3) {
            photoFilePath3 = path;
        }
        //サイズの確認
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, opt);
        Bitmap image = null;
        float x = (opt.outWidth / (float) (windowWidth - 60));
        float y = (opt.outHeight / (float) (windowHeight - 60));
        if (x > 2 && y > 2) {
            BitmapFactory.Options opt2 = new BitmapFactory.Options();
            int i = 2;
//1/2, 1/4, 1/8　画像の縮小
            float z = x > y ? y : x;
            int maxsize = (int) Math.floor(z);
            while (i <= maxsize) {
                opt2.inSampleSize = i;
                i *= 2;
            }
//小さくして読み込み
            image = BitmapFactory.decodeFile(path, opt2);
            Log.v("image", "Sample Size: 1/" + opt2.inSampleSize);
        } else {
            //しょうふくしない
            image = BitmapFactory.decodeFile(path);
        }
        if(selectPhotoNo == 1) {
            ssPhotoNoteText.setVisibility(View.GONE);
            photoImg.setImageBitmap(image);
            findViewById(R.id.ssThumbLayout).setVisibility(View.VISIBLE);
        } else if (selectPhotoNo == 2) {
            ssPhotoNoteText2.setVisibility(View.GONE);
            photoImg2.setImageBitmap(image);
            findViewById(R.id.ssThumbLayout2).setVisibility(View.VISIBLE);
        } else if (selectPhotoNo == 3) {
            ssPhotoNoteText3.setVisibility(View.GONE);
            photoImg3.setImageBitmap(image);
            findViewById(R.id.ssThumbLayout3).setVisibility(View.VISIBLE);
        }
    }

    /*
     *android10対応
     */
    private void reCreateThumb2(int selectPhotoNo){
        Uri fileUri = null;
        if (selectPhotoNo == 1) {
            fileUri = photoFileUri;
        } else if (selectPhotoNo == 2) {
            fileUri = photoFileUri2;
        } else if (selectPhotoNo == 3) {
            fileUri = photoFileUri3;
        }
try {
    InputStream is = getContentResolver().openInputStream(fileUri);
    //サイズの確認
    BitmapFactory.Options opt = new BitmapFactory.Options();
    opt.inJustDecodeBounds = true;
    BitmapFactory.decodeStream(is, null, opt);
    Bitmap image = null;
    float x = (opt.outWidth / (float) (windowWidth - 60));
    float y = (opt.outHeight / (float) (windowHeight - 60));
    if (x > 2 && y > 2) {
        BitmapFactory.Options opt2 = new BitmapFactory.Options();
        int i = 2;
//1/2, 1/4, 1/8　画像の縮小
        float z = x > y ? y : x;
        int maxsize = (int) Math.floor(z);
        while (i <= maxsize) {
            opt2.inSampleSize = i;
            i *= 2;
        }
        // The bounds decode has consumed the stream, so it is closed and the URI reopened before
        // the real decode.
        is.close();
        is = this.getContentResolver().openInputStream(fileUri);
//小さくして読み込み
        image = BitmapFactory.decodeStream(is, null, opt2);
        Log.v("image", "Sample Size: 1/" + opt2.inSampleSize);
    } else {
        //しょうふくしない
        is.close();
        is = this.getContentResolver().openInputStream(fileUri);
        image = BitmapFactory.decodeStream(is);
    }
    if (selectPhotoNo == 1) {
        ssPhotoNoteText.setVisibility(View.GONE);
        photoImg.setImageBitmap(image);
        findViewById(R.id.ssThumbLayout).setVisibility(View.VISIBLE);
    } else if (selectPhotoNo == 2) {
        ssPhotoNoteText2.setVisibility(View.GONE);
        photoImg2.setImageBitmap(image);
        findViewById(R.id.ssThumbLayout2).setVisibility(View.VISIBLE);
    } else if (selectPhotoNo == 3) {
        ssPhotoNoteText3.setVisibility(View.GONE);
        photoImg3.setImageBitmap(image);
        findViewById(R.id.ssThumbLayout3).setVisibility(View.VISIBLE);
    }
}catch (FileNotFoundException e) {
    Log.e("SubscriptionActivity", e.getMessage());

}catch (IOException e) {
    Log.e("SubscriptionActivity", e.getMessage());
}
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only key-down events are handled here; key-up events always pass to super.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            // MENU is always swallowed. While the end layout is visible every key, BACK included,
            // is swallowed too.
            if(event.getKeyCode() == KeyEvent.KEYCODE_MENU
            		|| subscriptionEndLayout.getVisibility() == View.VISIBLE) {
                return true;
            }else if(event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                //戻るのボタンが押下された場合のイベント♪
                dispHomeDialog.show();
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
    		String[] permissions, int[] grantResults) {
    	super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {

            case 0:
                // Code 0 opens the gallery only when the first permission is granted; a denial
                // does nothing.
                if ((grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED))) {
                    // permissionの許可が貰えたので、画像選択画面に遷移して画像選択へ。
                    pickFilenameFromGalleryPhoto();
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

}
