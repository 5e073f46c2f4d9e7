package com.lansavex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;

import com.lansavex.android.networking.Cloud;
import com.lansavex.android.utils.RoundedImageView;
import com.lansavex.android.utils.Utils;

import org.json.JSONObject;
import org.junit.Test;

/** Memo photos from the server, place photos, base64 images and Facebook pictures. */
public class ImagesTest extends AppTestBase {

    private static Bitmap shown(RoundedImageView iv) {
        return iv.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) iv.getDrawable()).getBitmap() : null;
    }

    private static Bitmap photo(int color) {
        Bitmap bm = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bm.eraseColor(color);
        return bm;
    }

    @Test
    public void everyKindOfImageEndsInTheViewAndTheCache() throws Exception {
        Main main = signIn("tok-dave");
        MyApplication.mGoogleImagesCache.clear();
        MyApplication.mFacebookImagesCache.clear();

        // An uploaded photo: a memo created through AddMemo's command, then shown from its url.
        JSONObject params = new JSONObject();
        params.put("userCode", MyApplication.mMyUser.serverUserID);
        params.put("businessName", "Images Test Gallery");
        params.put("businessAddress", "5 Image St, Haifa");
        params.put("categoryCodes", "1");
        params.put("memoIsPrivate", "1");
        params.put("memoImage", Utils.encodeBase64FromImage(photo(Color.BLUE)));
        JSONObject created = send(main, "memos/creatememo", params);
        String image = created.getJSONObject("Data").getString("MemoImage");
        assertTrue(image, image.startsWith("url:" + Cloud.SERVER_URL + "/memos/getmemoimage?"));
        RoundedImageView uploaded = new RoundedImageView(main);
        Utils.ShowImage(main, image, uploaded, "uploaded_dave", 0);
        waitFor("uploaded photo", () -> shown(uploaded) != null);
        int pixel = shown(uploaded).getPixel(20, 15);   // JPEG: near the blue that was sent
        assertTrue(Color.blue(pixel) > 200 && Color.red(pixel) < 60 && Color.green(pixel) < 60);
        assertSame(shown(uploaded), MyApplication.mGoogleImagesCache.get("uploaded_dave"));
        // Shown again: from the cache, without asking the server.
        int fetches = SERVER.requests("memos/getmemoimage").size();
        RoundedImageView again = new RoundedImageView(main);
        Utils.ShowImage(main, image, again, "uploaded_dave", 0);
        assertSame(shown(uploaded), shown(again));
        assertEquals(fetches, SERVER.requests("memos/getmemoimage").size());

        // A place photo through Places, cached under the place id.
        RoundedImageView place = new RoundedImageView(main);
        Utils.ShowImage(main, "GooglePlaceID:pl_tlv_museum", place, null, 0);
        waitFor("place photo", () -> shown(place) != null);
        assertEquals(Color.parseColor("#2E86AB"), shown(place).getPixel(0, 0));
        assertSame(shown(place), MyApplication.mGoogleImagesCache.get("pl_tlv_museum"));
        // A place without a photo: the default picture, cached so Places is not asked again.
        RoundedImageView noPhoto = new RoundedImageView(main);
        Utils.ShowImage(main, "GooglePlaceID:pl_tlv_dentist", noPhoto, null, R.mipmap.no_image_add_memo);
        waitFor("default picture", () -> shown(noPhoto) != null);
        assertSame(shown(noPhoto), MyApplication.mGoogleImagesCache.get("pl_tlv_dentist"));

        // A base64 image, decoded on the spot.
        RoundedImageView base64 = new RoundedImageView(main);
        Utils.ShowImage(main, Utils.encodeBase64FromImage(photo(Color.RED)), base64, "base64_dave", 0);
        assertNotNull(shown(base64));
        assertSame(shown(base64), MyApplication.mGoogleImagesCache.get("base64_dave"));

        // A Facebook profile picture.
        RoundedImageView face = new RoundedImageView(main);
        Utils.SetFacebookImage(main, face, MyApplication.mMyUser.fbID);
        waitFor("Facebook picture", () -> shown(face) != null);
        assertSame(shown(face), MyApplication.mFacebookImagesCache.get(MyApplication.mMyUser.fbID));
    }

    @Test
    public void unknownPlaceOrTextShowsTheDefaultImage() {
        Main main = signIn("tok-dave");
        // A place Places doesn't know: the listener hears of it and the view shows the default.
        String[] error = new String[1];
        Utils.GetBigImage(main, "GooglePlaceID:pl_gone", null, R.mipmap.no_image_sharing, new Utils.ShowImageResultListener() {
            public void onSuccess(Bitmap picture) { }
            public void onError(String message) { error[0] = message; }
        });
        RoundedImageView gone = new RoundedImageView(main);
        Utils.ShowImage(main, "GooglePlaceID:pl_gone", gone, null, R.mipmap.no_image_add_memo);
        waitFor("the place's error", () -> error[0] != null && gone.getBackground() != null);

        // Text that is not Base64: the default image, at once.
        RoundedImageView text = new RoundedImageView(main);
        Utils.ShowImage(main, "photo.jpeg", text, "text_dave", R.mipmap.no_image_add_memo);
        assertNotNull(text.getBackground());
        assertNotNull(Utils.GetBigImage(main, "photo.jpeg", null, R.mipmap.no_image_sharing, null));
    }
}
