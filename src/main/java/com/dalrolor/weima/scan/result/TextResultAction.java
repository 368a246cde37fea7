/*
 * Serves the plain-text kind of scan result by giving the result screen its title, icon and button
 * resources and a copy-to-clipboard action. getContentParsed turns the decoded text into a JSON
 * string of the form {"fields":[{"name","label","value"}]}, with name and label taken from the
 * first entry of two string-array resources. The clipboard copy uses the parsed result's display
 * form, while the JSON uses the raw text from TextParsedResult.
 */
package com.dalrolor.weima.scan.result;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.ClipboardManager;
import android.widget.Toast;

import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.TextParsedResult;
import com.dalrolor.weima.activity.R;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ResultAction for plain text.
 */
public class TextResultAction extends ResultAction {

	private final Context context;

	private final ParsedResult result;

	TextResultAction(final Context context, final ParsedResult result) {
		super(context, result);
		this.context = context;
		this.result = result;
	}

	@Override
	public Drawable getBtnDrawable() {
		final Drawable drawable = context.getResources().getDrawable(
				R.drawable.button_pasted);
		// Bounds are set to the intrinsic size because a Drawable with empty bounds draws nothing
		// when placed, for example, as a compound drawable.
		drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
				drawable.getIntrinsicHeight());
		return drawable;
	}

	@Override
	public int getDisplayTitle() {
		return R.string.result_text;
	}

	@Override
	public void handleAction() {
		final ClipboardManager cbm = (ClipboardManager) context
				.getSystemService(Context.CLIPBOARD_SERVICE);
		// Copies the display form of the result, not the raw text that getContentParsed emits.
		cbm.setText(result.getDisplayResult());
		Toast.makeText(context,
				context.getResources().getString(R.string.copy_to_clipboard_ok),
				Toast.LENGTH_LONG).show();
	}

	@Override
	public Drawable getSecondBtnDrawable() {
		return null;
	}

	@Override
	public int getBtnTextResId() {
		return R.string.result_text_action_btn_title;
	}

	@Override
	public int getSecondBtnTextResId() {
		// Resource id 0 is never a valid Android resource, matching the null drawable above for
		// the second button.
		return 0;
	}

	@Override
	public int getSignResId() {
		return R.drawable.text_big;
	}

	@Override
	public String getContentParsed() {

		final JSONObject json = new JSONObject();
		final JSONArray jsonArray = new JSONArray();

		try {
			JSONObject tempJson = new JSONObject();
			// Only index 0 of each array is read, so one field is produced whatever the array
			// lengths.
			tempJson.put("name",
					context.getResources().getStringArray(R.array.result_text_name)[0]);
			tempJson.put("label",
					context.getResources().getStringArray(R.array.result_text_info)[0]);
			// The cast requires the result to be a TextParsedResult; any other ParsedResult throws
			// ClassCastException here.
			tempJson.put("value", ((TextParsedResult) result).getText());
			jsonArray.put(tempJson);
			json.put("fields", jsonArray);
		} catch (JSONException e) {
			e.printStackTrace();
			// Returns null instead of partly built JSON.
			return null;
		}
		return json.toString();

	}

}
