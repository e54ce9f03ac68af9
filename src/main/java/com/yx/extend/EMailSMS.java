/*
 * Offers a choice of email or SMS for sending an invitation, taking every text and address from
 * string resources looked up by name through YxTool.getResId. The constructor builds the dialog
 * and a Handler. callUI posts message 3100 so that the dialog shows on the handler's thread.
 * Choosing an entry opens an email chooser or an SMS composer.
 */
package com.yx.extend;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.ContextThemeWrapper;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;

public class EMailSMS {

	/**
	 * These values match list positions, since the constructor's array puts email at index 0 and
	 * SMS at index 1.
	 */
	private final static int TYPE_EMAIL = 0;
	private final static int TYPE_SMS = 1;

	private Activity mContext = null;

	public EMailSMS(Activity context) {
		mContext = context;
		Context ctx_dialog = new ContextThemeWrapper(mContext,android.R.style.Theme_Light);
		String cancel = mContext.getString(
				YxTool.getResId(mContext, "cancel", "string"));
		String[] strArray = {
				mContext.getString(YxTool.getResId(mContext, "email", "string")),
				mContext.getString(YxTool.getResId(mContext, "sms", "string")) };
		ListAdapter adapter = new ArrayAdapter<String>(ctx_dialog,
				android.R.layout.simple_list_item_1, strArray);
		builder = new AlertDialog.Builder(ctx_dialog);
		builder.setTitle(
				mContext.getString(YxTool.getResId(mContext, "invite_title", "string")))
				.setSingleChoiceItems(adapter, -1,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int position) {
								// The dialog closes before the chosen intent starts; any other
								// position does nothing.
								dialog.dismiss();
								switch (position) {
								case TYPE_EMAIL:
									SendEmail();
									break;
								case TYPE_SMS:
									SendSMS();
									break;
								}
							}
						}).setNegativeButton(cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});
		// This Handler is bound to the looper of the constructor's thread, so builder.show runs
		// there even if callUI is called elsewhere.
		mHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				try {
					switch (msg.what) {
					case 3100:// show the invite dialog
						builder.show();
						break;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		};
	}

	/**
	 * Field initialisers run before the constructor body whatever their place in the source, so
	 * these nulls never overwrite the values set in the constructor.
	 */
	private AlertDialog.Builder builder = null;
	private Handler mHandler = null;

	public void callUI() {
		Message msg = new Message();
		msg.what = 3100;
		mHandler.sendMessage(msg);
	}

	// use email to send message
	private void SendEmail() {
		CallEmailSMS(TYPE_EMAIL);
	}

	// use SMS to send message
	private void SendSMS() {
		CallEmailSMS(TYPE_SMS);
	}

	private void CallEmailSMS(int type) {
		switch (type) {
		case TYPE_EMAIL:
			Intent it = new Intent(Intent.ACTION_SEND);
			it.putExtra(
					Intent.EXTRA_EMAIL,
					new String[] { 
							mContext.getString(
									YxTool.getResId(mContext,"email_address", "string"))
					});
			it.putExtra(Intent.EXTRA_SUBJECT,
					mContext.getString(
							YxTool.getResId(mContext,"email_title", "string")));
			it.putExtra(Intent.EXTRA_TEXT,
					mContext.getString(
							YxTool.getResId(mContext,"email_content", "string")));
			it.setType("application/octet-stream");
			// Request codes 3101 and 3102 tell the two launches apart in the activity's result
			// callback.
			mContext.startActivityForResult(
					Intent.createChooser(it,
							mContext.getString(
									YxTool.getResId(mContext, "email_chooser", "string"))),3101);
			break;
		case TYPE_SMS:
			// The recipient becomes an smsto: URI, and the text goes in the "sms_body" extra.
			Uri uri = Uri.parse("smsto:"+mContext.getString(
					YxTool.getResId(mContext,"sms_address", "string")));
			Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
			intent.putExtra(
					"sms_body",mContext.getString(
							YxTool.getResId(mContext,"sms_content", "string")));
			mContext.startActivityForResult(intent,3102);
			break;
		}
	}
}
