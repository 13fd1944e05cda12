/*
 * Unit checks of the rules behind forms and sharing. Rules.cents parses yuan text into cents
 * within a cap. squareAvatar crops to a centre square and only scales down. ApiExamples builds
 * code samples by language index, and the share sheet refuses an empty link.
 */
package cn.welvavio.subscription;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.junit.Test;

public class SubscriptionRulesTest extends AppDriver {
    @Test public void centsAcceptsYuanWithTwoDecimalsWithinTheCap() {
        // Surrounding spaces are trimmed: 12.5 yuan gives 1250 cents, and the 1000000 cap is
        // accepted as 100000000.
        assertEquals(1250, Rules.cents(" 12.5 "));
        assertEquals(100000000, Rules.cents("1000000"));
        // Malformed text, such as a bare dot, a sign, an exponent, a separator or a third decimal,
        // gets the format message.
        for (String bad : new String[]{"", "1.", ".5", "-1", "1e3", "1,000", "0.001"}) {
            assertEquals("请输入有效金额，最多两位小数。", assertThrows(IllegalArgumentException.class, () -> Rules.cents(bad)).getMessage());
        }
        // Zero and anything over the cap, even by 0.01, get the range message.
        for (String out : new String[]{"0", "0.00", "1000000.01"}) {
            assertEquals("金额需大于 0 且不超过 1000000 元。", assertThrows(IllegalArgumentException.class, () -> Rules.cents(out)).getMessage());
        }
    }

    @Test public void avatarsAreCentreCroppedAndOnlyScaledDown() {
        launch();
        // A 1200×800 picture crops to an 800 square and is scaled down to 640, while a 500×300 one
        // stays a 300 square and is never enlarged.
        Bitmap wide = decode(activity.subscriptions.squareAvatar(picture(1200, 800, 0xff112233)));
        assertEquals(640, wide.getWidth());
        assertEquals(640, wide.getHeight());
        Bitmap small = decode(activity.subscriptions.squareAvatar(picture(500, 300, 0xff112233)));
        assertEquals(300, small.getWidth());
        assertEquals(300, small.getHeight());
    }

    static Bitmap decode(byte[] bytes) { return BitmapFactory.decodeByteArray(bytes, 0, bytes.length); }

    @Test public void examplesCarryPlainUrlsAndTheBodyInEachLanguage() {
        String url = "https://api.example/api/app/post";
        // Indices 0 to 3 must each embed the quoted URL and the body's values.
        for (int language = 0; language < 4; language++) {
            String code = ApiExamples.generate(language, url, Json.obj("subscriptionId", "abc", "content", "a/b"));
            assertTrue(code.contains("\"" + url + "\""));
            assertTrue(code.contains("abc"));
        }
        // Indices 2 and 7 are identified by a class named Publish and by curl_easy_perform.
        assertTrue(ApiExamples.generate(2, url, Json.obj()).contains("class Publish"));
        assertTrue(ApiExamples.generate(7, url, Json.obj()).contains("curl_easy_perform"));
    }

    @Test public void shareSheetNeedsALink() {
        launch();
        // With an empty link only a toast is shown and no dialog opens.
        activity.subscriptions.shareSheet("订阅", "");
        assertEquals("订阅二维码仍在生成，请稍后重试。", toast());
        assertTrue(activity.page.dialog == null);
    }
}
