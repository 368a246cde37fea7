package com.dalrolor.weima;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.dalrolor.weima.activity.AboutActivity;
import com.dalrolor.weima.activity.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** 设置（job 17） */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	@Test
	public void aboutShowsVersion() {
		AboutActivity about = Robolectric.setupActivity(AboutActivity.class);
		assertEquals("版本：1.0", ((TextView) about.findViewById(R.id.version_textview)).getText().toString());
	}
}
