/*
 * Shows a list of QR code records, each row with the code image, a "used" label built from its tag
 * and its scan count, plus share, delete and save buttons. Sharing renders the code's content into
 * a 400-pixel bitmap and attaches it to a send intent, with text built from the status text and
 * screen name given to setStatusTextAndScreenName, or else from an owner's screen name. Delete and
 * save do their work on background threads and report through a static MessageHandler. On a
 * successful delete the handler removes the entry from the shared list, then either calls the
 * DelQRCodeCallBack or refreshes the adapter. The callback path is taken only when the adapter was
 * built with a profile and setListView was given a ListView.
 */
package com.dalrolor.weima.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalrolor.weima.activity.R;
import com.dalrolor.weima.http.Weima;
import com.dalrolor.weima.model.ProfileInfo;
import com.dalrolor.weima.model.QRCode;
import com.dalrolor.weima.runnable.SaveQRCode;
import com.dalrolor.weima.util.FileUtils;
import com.dalrolor.weima.util.ImageCache;
import com.dalrolor.weima.util.ImageLoadItemDownLoad;
import com.dalrolor.weima.util.SDCardUtils;
import com.dalrolor.weima.util.StringUtils;
import com.dalrolor.weima.weibo.android.WeiboException;
import com.dalrolor.weima.widget.ConfirmDialogBuilder;
import com.dalrolor.weima.widget.ErrorDialog;
import com.dalrolor.weima.widget.LoadImageItem;
import com.dalrolor.weima.zxing.android.EncodeFormatManager;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.List;

public class ScanInfoQRcodeAdapter extends BaseAdapter {
	/**
	 * Budget for the status part of the share text, counted in GBK bytes halved, so a Chinese
	 * character counts as one unit and an ASCII character as half.
	 */
	private final int STATUS_MAX_LENGTH = 140;
	/**
	 * These and the three delete codes below are msg.what values switched on by MessageHandler, so
	 * all five must stay distinct.
	 */
	private static final int SAVE_QRCODE_OK = 0;
	private static final int SAVE_QRCODE_FAIL = 1;
	private LayoutInflater inflater;
	private Context context;
	private List<QRCode> list;
	/**
	 * Both start empty, so sharing uses the blogger template until setStatusTextAndScreenName
	 * supplies a status.
	 */
	private String statusText = "";
	private String statusScreenName = "";
	private MessageHandler mHandler;
	private final static int DELETE_QRCODE = 2;
	private final static int DELTET_QRCODE_REFRESH = 3;
	private final static int DELETE_QRCODE_FAIL = 4;
	private DelQRCodeCallBack mDelQRCodeCallBack = null;
	/**
	 * Non-null only through the profile constructor; it changes the delete button rule, the share
	 * name and which delete message is sent.
	 */
	private ProfileInfo qrcodeListProfileInfo = null;
	private ListView mListView;
	private ImageLoadItemDownLoad imageLoadItemDownload;

	/**
	 * Builds the inflater, a handler bound to this context, and an image loader with a disk cache
	 * named "qr" and its QR bitmap flag set. The callback may be null here.
	 */
	public ScanInfoQRcodeAdapter(Context context, List<QRCode> list, long ScanID, String flag,
			DelQRCodeCallBack mDelQRCodeCallBack) {
		this.context = context;
		this.list = list;
		this.inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mHandler = new MessageHandler(context);
		imageLoadItemDownload = new ImageLoadItemDownLoad(context);
		ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(
				"qr");
		imageLoadItemDownload.setImageCache(context, cacheParams);
		imageLoadItemDownload.setQrcodeBitmap(true);
		this.mDelQRCodeCallBack = mDelQRCodeCallBack;
	}

	/**
	 * 构造函数
	 * 
	 * @param context
	 *            上下文
	 * @param list
	 *            二维码列表
	 * @param qrcodeListProfileInfo
	 *            二维码列表所属的用户信息
	 * @param mDelQRCodeCallBack
	 *            删除二维码的回调
	 */
	public ScanInfoQRcodeAdapter(Context context, List<QRCode> list, ProfileInfo qrcodeListProfileInfo,
			DelQRCodeCallBack mDelQRCodeCallBack) {
		this(context, list, 0, null, mDelQRCodeCallBack);
		this.qrcodeListProfileInfo = qrcodeListProfileInfo;

	}

	public ScanInfoQRcodeAdapter(Context context, List<QRCode> list, long ScanID, String flag) {
		this(context, list, ScanID, flag, null);
	}

	public ScanInfoQRcodeAdapter(Context context, List<QRCode> list, long ScanID) {
		this(context, list, ScanID, null, null);
	}

	/**
	 * The list starts null, so the adapter shows no rows until setList gives it one.
	 */
	public ScanInfoQRcodeAdapter(Context context, String flag) {
		this(context, null, 0, flag);
	}

	/**
	 * Only swaps the reference; the caller must call notifyDataSetChanged to redraw.
	 */
	public void setList(List<QRCode> list) {
		this.list = list;
	}

	public void setStatusTextAndScreenName(String statusText, String screenName) {
		this.statusText = statusText;
		this.statusScreenName = screenName;
	}

	public int getCount() {
		// A null list counts as zero rows, which keeps getItem from being reached while there is
		// no list.
		return list == null ? 0 : list.size();
	}

	public QRCode getItem(int position) {
		return list.get(position);
	}

	public long getItemId(int position) {
		// Ids are positions, so they shift after any deletion.
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		// The first inflation caches the six child views in the row's tag. Recycled rows reuse
		// them, so every text, image, enabled state and listener below is set again on each call.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.scan_info_qrcode_item, null);
			viewHolder = new ViewHolder((LoadImageItem) convertView.findViewById(R.id.loadimageitem_scan_encode),
					(TextView) convertView.findViewById(R.id.text_scan_used),
					(TextView) convertView.findViewById(R.id.text_scan_open_number),
					(ImageView) convertView.findViewById(R.id.img_scan_send_status),
					(ImageView) convertView.findViewById(R.id.img_scan_del_status),
					(ImageView) convertView.findViewById(R.id.img_scan_save_status));
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		String usedText = String.format(context.getResources().getString(R.string.encode_used), getItem(position)
				.getTag());
		viewHolder.openNumberTextView.setText(String.valueOf(getItem(position).getNumScanned()));
		viewHolder.usedTextView.setText(usedText);
		String scanURL = list.get(position).getContent();
		// The content string is the load key; the loader draws the QR image from it.
		imageLoadItemDownload.loadImage(scanURL, viewHolder.scanLoadImageItem);
		viewHolder.sendStatusImageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("image/*");
				Bitmap bitmap = EncodeFormatManager.Create2DCodeByPx(getItem(position)
						.getContent(), 400, false);
				if (bitmap == null) {
					ErrorDialog.showError(context,
							context.getResources().getString(R.string.error_create_encode), null);
				} else {
					if (bitmap != null) {
						// With external storage the bitmap goes into the media store and its
						// returned URI is attached. Otherwise it is saved as a PNG named
						// "temimage" at quality 100 and FileUtils.photoUri is attached. If that
						// save fails, the share is dropped with no message.
						if (SDCardUtils.judgeExternalStorageState()) {
							Uri imageUri = Uri.parse(MediaStore.Images.Media.insertImage(
									context.getContentResolver(), bitmap, null, null));
							shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
						} else {
							boolean saveState = FileUtils.SaveBitmapToData(context, bitmap,
									"temimage", FileUtils.Extension.png, 100);
							if (saveState) {
								shareIntent.putExtra(Intent.EXTRA_STREAM,
										Uri.fromFile(new File(FileUtils.photoUri)));
							} else {
								return;
							}
						}
					}
					String showShareText = "";
					if (statusScreenName != null) {
						showShareText = statusScreenName;
					}
					QRCode mQRCode = getItem(position);
					String shareText = "";
					if (!StringUtils.isBlank(statusText)) {
						String tmpStatusText = statusText;
						// The template is filled with every part except the status, which is given
						// as a literal "%1$s". Its GBK length therefore measures the fixed part of
						// the post.
						String preferenceText = String.format(context.getResources().getString(
								R.string.share_weibo_text), showShareText, "%1$s", mQRCode.getTag(), mQRCode
								.getContent());
						String omissiosSign = "...";
						try {
							// Example: a 60-byte fixed part uses 30 units, leaving 140 - 30 - 3 =
							// 107. A status of 120 Chinese characters (240 bytes, 120 units) is
							// over that, so it is cut to its first 140 - 30 - 3 - 1 = 106
							// characters and "..." is added.
							if (tmpStatusText.getBytes("GBK").length / 2 > STATUS_MAX_LENGTH
									- preferenceText.getBytes("GBK").length / 2 - omissiosSign.length()) {
								tmpStatusText = String.format(
										"%s%s",
										tmpStatusText.substring(0, STATUS_MAX_LENGTH
												- preferenceText.getBytes("GBK").length / 2
												- omissiosSign.length() - 1),
										omissiosSign);
							}
						} catch (UnsupportedEncodingException e) {
							// Without GBK the status is used at full length.
							Log.e("Share Text", "UnsupportedEncodingException");
						}
						shareText = String.format(context.getResources().getString(R.string.share_weibo_text),
								showShareText, tmpStatusText, mQRCode.getTag(), mQRCode.getContent());
					} else {
						// With no status text, the name comes from the list owner's profile if
						// there is one, then from the item's user, and last from the screen name.
						if (qrcodeListProfileInfo != null) {
							shareText = String.format(context.getResources().getString(
									R.string.share_blogger_text),
									qrcodeListProfileInfo.getUser().getScreenName(),
									mQRCode.getTag(), mQRCode.getContent());
						} else {
							shareText = String.format(context.getResources().getString(
									R.string.share_blogger_text),
									getItem(position).getUser() != null ? getItem(position).getUser()
											.getScreenName() : showShareText,
									mQRCode.getTag(), mQRCode.getContent());
						}

					}
					shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
					context.startActivity(Intent.createChooser(shareIntent, context
							.getResources().getString(R.string.share_name)));
				}
			}
		});
		// The delete button is disabled only when the viewer owns the list (the profile's wid in
		// list mode, the item's user id in history mode) and exactly one code remains. Every other
		// case enables it, and both branches must set the state because rows are recycled.
		if (qrcodeListProfileInfo != null) {
			// 如果是扫码列表 详情中的删除二维码显示规则：
			// 如果1个显示不可以按状态 
			// 如果2个以上显示可以按状态
			if (Weima.getInstance().getUserInfo().getId() == qrcodeListProfileInfo.getWid()) {
				if (list.size() == 1) {
					viewHolder.delQRCodeImageView.setClickable(false);
					viewHolder.delQRCodeImageView.setEnabled(false);
				} else {
					viewHolder.delQRCodeImageView.setClickable(true);
					viewHolder.delQRCodeImageView.setEnabled(true);
				}
			} else {
				viewHolder.delQRCodeImageView.setClickable(true);
				viewHolder.delQRCodeImageView.setEnabled(true);
			}
		} else {
			// 扫码历史记录中的删除二维码显示规则 如果为本人 只显示1个不可按状态
			if (getItem(position).getUser() != null
					&& Weima.getInstance().getUserInfo().getId() == getItem(position).getUser().getId()) {
				if (list.size() == 1) {
					viewHolder.delQRCodeImageView.setClickable(false);
					viewHolder.delQRCodeImageView.setEnabled(false);
				} else {
					viewHolder.delQRCodeImageView.setClickable(true);
					viewHolder.delQRCodeImageView.setEnabled(true);
				}
			} else {
				viewHolder.delQRCodeImageView.setClickable(true);
				viewHolder.delQRCodeImageView.setEnabled(true);
			}
		}
		// The position is stored as a string tag. The click handler parses it back to find which
		// item to delete.
		viewHolder.delQRCodeImageView.setTag(String.valueOf(position));
		viewHolder.delQRCodeImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				ConfirmDialogBuilder deleteQRCodeDialog = new ConfirmDialogBuilder(context,
						new ConfirmDialogBuilder.ConfirmDialogCallBack() {

					@Override
					public void confirm(boolean isConfirm) {
						if (isConfirm) {
							// The network delete runs off the UI thread, and its outcome is posted
							// to mHandler.
							new Thread() {
								public void run() {
									super.run();
									try {
										Boolean delStateOK = Weima.getInstance().clearBarcode(
												context, getItem(Integer.valueOf(v.getTag().toString()))
														.getId());
										if (delStateOK) {
											Message msg = mHandler.obtainMessage();
											msg.obj = ScanInfoQRcodeAdapter.this;
											msg.arg1 = position;
											// DELETE_QRCODE (remove the item and call the
											// callback) needs both a ListView and a profile.
											// Otherwise DELTET_QRCODE_REFRESH removes the item and
											// refreshes this adapter.
											if (mListView != null
													&& qrcodeListProfileInfo != null) {
												msg.what = DELETE_QRCODE;
											} else {
												msg.what = DELTET_QRCODE_REFRESH;
											}
											mHandler.sendMessage(msg);
										} else {
											mHandler.sendEmptyMessage(DELETE_QRCODE_FAIL);
										}
									} catch (NumberFormatException e) {
										e.printStackTrace();
										mHandler.sendEmptyMessage(DELETE_QRCODE_FAIL);
									} catch (WeiboException e) {
										mHandler.sendEmptyMessage(DELETE_QRCODE_FAIL);
									}
								};
							}.start();
						}
					}
				});
				deleteQRCodeDialog.setDialogTitle(context.getResources().getString(
						R.string.qrcode_del_dialog_title));
				deleteQRCodeDialog.setCancelable(true);
				deleteQRCodeDialog.create().show();
			}

		});
		viewHolder.saveQRCodeImageView.setTag(String.valueOf(position));
		viewHolder.saveQRCodeImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String content = getItem(Integer.valueOf(v.getTag().toString())).getContent();
				String tag = getItem(Integer.valueOf(v.getTag().toString())).getTag();
				// Saving needs external storage; without it only a toast is shown and nothing is
				// written.
				if (SDCardUtils.judgeExternalStorageState()) {
					// SaveQRCode runs on its own thread. Its callback forwards the result through
					// mHandler, with the saved file path in msg.obj on success.
					new Thread(new SaveQRCode(content, tag, context, new SaveQRCode.SaveOKCallBack() {
						@Override
						public void saveState(Boolean isSaveOK, String imageFilePaht) {
							if (isSaveOK) {
								Message msg = mHandler.obtainMessage();
								msg.what = SAVE_QRCODE_OK;
								msg.obj = imageFilePaht;
								mHandler.sendMessage(msg);
							} else {
								mHandler.sendEmptyMessage(SAVE_QRCODE_FAIL);
							}
						}
					})).start();
				} else {
					Toast.makeText(
							context,
							context.getResources().getString(
									R.string.patch_create_qrcode_sdcard_error), Toast.LENGTH_LONG)
							.show();
				}
			}
		});
		return convertView;
	}

	/**
	 * Holds the six child views of one row so getView does not look them up again on recycled
	 * rows.
	 */
	class ViewHolder {
		public LoadImageItem scanLoadImageItem;
		public TextView usedTextView;
		public TextView openNumberTextView;
		public ImageView sendStatusImageView;
		public ImageView delQRCodeImageView;
		public ImageView saveQRCodeImageView;

		public ViewHolder(LoadImageItem scanLoadImageItem, TextView usedTextView,
				TextView openNumberTextView, ImageView sendStatusImageView,
				ImageView delQRCodeImageView, ImageView saveQRCodeImageView) {
			this.scanLoadImageItem = scanLoadImageItem;
			this.usedTextView = usedTextView;
			this.openNumberTextView = openNumberTextView;
			this.sendStatusImageView = sendStatusImageView;
			this.delQRCodeImageView = delQRCodeImageView;
			this.saveQRCodeImageView = saveQRCodeImageView;
		}
	}

	/**
	 * It is static and holds its Context only weakly. The adapter that sent a delete message
	 * travels in msg.obj instead.
	 */
	static class MessageHandler extends Handler {
		WeakReference<Context> weakReferenceContext;

		public MessageHandler(Context context) {
			weakReferenceContext = new WeakReference<Context>(context);
		}

		@Override
		public void handleMessage(Message msg) {
			Context theContext = weakReferenceContext.get();
			switch (msg.what) {
			case SAVE_QRCODE_OK:
				if (msg.obj != null) {
					Toast.makeText(
							theContext,
							theContext.getResources().getString(
									R.string.look_image_file_save_success_hint)
									+ msg.obj.toString(), Toast.LENGTH_LONG)
							.show();
				}
				break;
			case SAVE_QRCODE_FAIL:
				Toast.makeText(
						theContext,
						theContext.getResources().getString(
								R.string.look_image_file_save_fail_hint), Toast.LENGTH_LONG).show();
				break;
			case DELETE_QRCODE:
				if (msg.obj != null && msg.obj instanceof ScanInfoQRcodeAdapter) {
					ScanInfoQRcodeAdapter adapter = (ScanInfoQRcodeAdapter) msg.obj;
					// The range check skips the removal if the list has shrunk below the stored
					// position, but the success toast still shows.
					if (msg.arg1 >= 0 && msg.arg1 < adapter.list.size()) {
						adapter.list.remove(msg.arg1);
					}
					// The callback receives the list after removal together with this adapter's
					// profile.
					adapter.mDelQRCodeCallBack.delQRCode(true, adapter.list, adapter.qrcodeListProfileInfo);
				}
				Toast.makeText(theContext,
						theContext.getResources().getString(R.string.qrcode_del_ok),
						Toast.LENGTH_LONG).show();
				break;
			case DELTET_QRCODE_REFRESH:
				if (msg.obj != null && msg.obj instanceof ScanInfoQRcodeAdapter) {
					ScanInfoQRcodeAdapter adapter = (ScanInfoQRcodeAdapter) msg.obj;
					if (msg.arg1 >= 0 && msg.arg1 < adapter.list.size()) {
						adapter.list.remove(msg.arg1);
					}
					adapter.notifyDataSetChanged();
				}
				Toast.makeText(theContext,
						theContext.getResources().getString(R.string.qrcode_del_ok),
						Toast.LENGTH_LONG).show();
				break;
			case DELETE_QRCODE_FAIL:
				Toast.makeText(theContext,
						theContext.getResources().getString(R.string.qrcode_del_fail),
						Toast.LENGTH_LONG).show();
				break;
			default:
				// Unknown codes fall through to Handler's default handling.
				super.handleMessage(msg);
			}
		}
	}

	/**
	 * The view is not drawn into here. A non-null value, together with a profile, selects the
	 * callback delete path.
	 */
	public void setListView(ListView mListView) {
		this.mListView = mListView;
	}

	/**
	 * Called on the handler's thread after a successful delete in profile mode, with true, the
	 * shortened list and the profile.
	 */
	public interface DelQRCodeCallBack {
		public void delQRCode(boolean isDelOk, List<QRCode> list, ProfileInfo mProfileInfo);
	}
}
