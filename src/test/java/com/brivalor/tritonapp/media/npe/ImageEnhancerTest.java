package com.brivalor.tritonapp.media.npe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.brivalor.tritonapp.parser.ParseRecorder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ImageEnhancerTest {

    @Test
    public void findsTheCoverArtOfASongThroughTheSearch() throws Exception {
        Bundle image = new Bundle();
        image.putString("NpeStaticUrl", "https://itunes.apple.com/search?entity=song&limit=10"
                + "&term=Marla%20Quinn%20Wind%20Across%20the%20Plains&explicit=No");
        image.putString("NpeArtist", "Marla Quinn");
        image.putString("NpeTitle", "Wind Across the Plains");
        ImageEnhancer enhancer = new ImageEnhancer(RuntimeEnvironment.getApplication());
        enhancer.setImageBundle(image);
        assertEquals(ParseRecorder.SUCCESS, ParseRecorder.parse(enhancer));

        Bundle enhanced = enhancer.getImageBundle();
        assertTrue(enhanced.getBoolean("NpeDone"));
        ArrayList<Bundle> variants = enhanced.getParcelableArrayList("ImageVariants");
        assertEquals(5, variants.size());
        assertEquals("http://localhost:8642/covers/wind-across-the-plains/512x512bb.jpg", variants.get(3).getString("Url"));
        assertEquals(512, variants.get(3).getInt("Width"));
    }
}
