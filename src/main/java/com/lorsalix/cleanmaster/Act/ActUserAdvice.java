/*
 * Collects free-text feedback, limits its length, and sends it to a feedback server as an SQL
 * INSERT carried in the query string of an HTTP GET. findViews wires up the text box, the QQ group
 * and email contact links, and the submit row. Tapping the submit row calls feedback, which starts
 * a ThreadEx, and adds a progress spinner to the row. The worker reports back by passing
 * ActCmn.Notify objects to sendNotify. m_h runs their onNotify on its own looper, so the views are
 * touched there rather than on the worker. A non-empty reply opens a result dialog and an
 * exception shows a toast; both paths remove the spinner.
 */
package com.lorsalix.cleanmaster.Act;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.Selection;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lorsalix.cleanmaster.ActCmn;
import com.lorsalix.cleanmaster.ActivityEx;
import com.lorsalix.cleanmaster.AppMain;
import com.lorsalix.cleanmaster.Engine.Cmn;
import com.lorsalix.cleanmaster.Engine.Extern.ThreadEx;
import com.lorsalix.cleanmaster.QQUtil;
import com.lorsalix.cleanmaster.R;
import com.lorsalix.cleanmaster.Setting;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class ActUserAdvice extends ActivityEx {

	/**
	 * Used only when the "FeedbackUrl" setting is absent. The sql parameter is appended with "&",
	 * so any replacement base must already carry a query string.
	 */
	private static final String                  USER_FEEDBACK_URL = "http://203.0.113.10:48011/dbgatequery?db=feedback&resultfmt=html";

	/**
	 * Worker for the current submission; feedback replaces it and onDestroy interrupts it.
	 */
	private ThreadEx                            mFeedbackThd;

	/**
	 * Created during activity construction, so it uses that thread's looper, which for an activity
	 * is the main one.
	 */
	private Handler                             m_h               = new InternalHandler();

	private static class InternalHandler extends Handler {

		@Override
		public void dispatchMessage(Message msg) {
			// Normal Handler dispatch runs first; then, only if obj is a Notify, its onNotify is
			// run, and any other message is passed over.
			super.dispatchMessage(msg);
			if(msg.obj!=null && msg.obj instanceof ActCmn.Notify) {
				((ActCmn.Notify)msg.obj).onNotify();
			}
		}

	}

	/**
	 * Callable from the worker thread; the notify runs later on m_h's looper, not on the caller's
	 * thread.
	 */
	private void sendNotify(ActCmn.Notify notify) {
		Message msg = Message.obtain();
		msg.obj = notify;
		m_h.sendMessage(msg);
	}

	private void initCaption() {
		View btn_back;

		View captionLayout=findViewById(R.id.caption);
		btn_back=captionLayout.findViewById(R.id.back);
		btn_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AppMain.getInstance().getStat().counter("UI.Click.ActUserAdvice.Back");
				finish();
			}
		});
		TextView text=(TextView) captionLayout.findViewById(R.id.indexTxt);
		text.setText(getResources().getString(R.string.drawer_action_about_advice));
	}

	private void findViews() {
		final String adviceNotice=getResources().getString(R.string.advice_feedback_edit_notice);
		// The base limit in characters, before the half-count allowance for characters matching
		// the pattern below.
		final int maxLengthPerWord=60;

		final EditText editText=(EditText) findViewById(R.id.editText);
		final TextView noticeView=(TextView) findViewById(R.id.notice);
		noticeView.setText(String.format(adviceNotice, maxLengthPerWord));
		editText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				String str=editText.getText().toString();
				// characters matching the pattern count as half a character
				float len=(float) (str.length()-str.replaceAll("[0-9a-zA-Z,.!-_]", "").length());
				// Each matching character adds half a slot. With "hello" typed, len=5,
				// maxLen=62.5, and the notice shows ceil(62.5-5)=58. With 60 non-matching
				// characters, maxLen=60, so a 61st gives -1 and triggers trimming.
				float maxLen=maxLengthPerWord+len/2;
				noticeView.setText(String.format(adviceNotice, (int)Math.ceil(maxLen-str.length())));
				if(maxLen-str.length()<0) {
					// Trimming drops the last character of the whole text, not necessarily the one
					// just typed. setText re-enters this watcher, which keeps trimming one
					// character per pass until the text fits, e.g. after a long paste.
					str=str.substring(0, str.length()-1);
					editText.setText(str);
					Editable ea=editText.getText();  
					// After setText the caret is moved to the end so typing continues after the
					// trimmed text.
					Selection.setSelection(ea, ea.length());  
				}
			}

			@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void afterTextChanged(Editable s) {
				// The submit row is shown only while the box has text.
				if(TextUtils.isEmpty(s)) {
					findViewById(R.id.actionLayout).setVisibility(View.GONE);
				} else {
					findViewById(R.id.actionLayout).setVisibility(View.VISIBLE);
				}
			}
		});

		final TextView qqView=(TextView) findViewById(R.id.qq);
		// The group number and join key come from settings, falling back to the resource group
		// number and an empty key.
		final String groupNo=Setting.getInstance().getString("GroupNo", getResources().getString(R.string.app_qq_group));
		final String groupKey=Setting.getInstance().getString("GroupKey", "");
		String text=getResources().getString(R.string.advice_feedback_contact_qq_prefix)+" "+groupNo+"  ";
		SpannableString ss=new SpannableString(text);
		// The colour and click spans cover only the first occurrence of the group number in the
		// text, not the prefix.
		ss.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.main_blue)), text.indexOf(groupNo), text.indexOf(groupNo)+groupNo.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		ss.setSpan(new ClickableSpan() {
			@Override
			public void onClick(View widget) {
				widget.invalidate();
				ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
				ClipData    cd   = ClipData.newPlainText("contact", groupNo);
				cmb.setPrimaryClip(cd);
				// A tap copies the group number to the clipboard, then hands the key to
				// QQUtil.joinQQGroup.
				QQUtil.joinQQGroup(ActUserAdvice.this,groupKey);
			}
		}, text.indexOf(groupNo), text.indexOf(groupNo)+groupNo.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		qqView.setText(ss);  
		qqView.setMovementMethod(LinkMovementMethod.getInstance());

		final TextView emailView=(TextView) findViewById(R.id.email);
		final String clipBtnDesc=getResources().getString(R.string.advice_feedback_contact_click_to_copy);
		final String email=Setting.getInstance().getString("Email", getResources().getString(R.string.app_email));
		text=getResources().getString(R.string.advice_feedback_contact_email_prefix)+" "+email+"  "+clipBtnDesc;
		ss=new SpannableString(text);
		// Unlike the QQ line, only the "click to copy" label is coloured and clickable, not the
		// address itself; a tap toasts and copies the address.
		ss.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.main_blue)), text.indexOf(clipBtnDesc), text.indexOf(clipBtnDesc)+clipBtnDesc.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		ss.setSpan(new ClickableSpan() {
			@Override
			public void onClick(View widget) {
				Toast.makeText(ActUserAdvice.this, getResources().getString(R.string.advice_feedback_contact_copied), Toast.LENGTH_SHORT).show();
				widget.invalidate();
				ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
				ClipData    cd   = ClipData.newPlainText("contact", email);
				cmb.setPrimaryClip(cd);
			}
		}, text.indexOf(clipBtnDesc), text.indexOf(clipBtnDesc)+clipBtnDesc.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		emailView.setText(ss); 
		emailView.setMovementMethod(LinkMovementMethod.getInstance());

		final TextView actionText=(TextView) findViewById(R.id.action);
		final LinearLayout actionLayout=(LinearLayout)findViewById(R.id.actionLayout);
		actionLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A second child means the spinner from an earlier tap is still present, so a
				// submission is in flight and further taps are ignored until a notify removes it.
				if(actionLayout.getChildCount()>1) return;

				EditText editText=(EditText)findViewById(R.id.editText);
				feedback(editText.getText().toString());
				actionText.setText(getResources().getString(R.string.advice_feedback_applying));

				// The spinner is sized to 75% of the row height, with margins of 12.5% of the
				// label height on each side. For example, an 80 px row and a 40 px label give a 60
				// px spinner with 5 px margins.
				int progressBarSize=(int) ((float)actionLayout.getHeight()*0.75f);
				ProgressBar progressBar=new ProgressBar(ActUserAdvice.this);
				progressBar.setIndeterminate(true);
				LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(progressBarSize, progressBarSize);;
				int padding=(int)((float)actionText.getHeight()*0.125f);
				params.rightMargin=params.leftMargin=padding;
				params.topMargin=params.bottomMargin=padding;
				progressBar.setLayoutParams(params);

				actionLayout.addView(progressBar);
			}
		});
	}

	/**
	 * Shows str as HTML in a modal dialog. "More" clears the text box for another message and
	 * "quit" closes the activity. Either way, cancelling the dialog resets the submit label to the
	 * confirm text.
	 */
	private void dialogFeedbackResult(String str) {
		final Dialog dialog=new ActCmn.ProtectedDialog(this, R.style.NormalOkCancelDialog);

		LayoutInflater inflater=LayoutInflater.from(this);
		View view=inflater.inflate(R.layout.widget_pop_normal_ok_cancel, null);
		TextView text=(TextView)view.findViewById(R.id.popDesc);
		TextView title=(TextView)view.findViewById(R.id.popTitle);
		Button confirm=(Button)view.findViewById(R.id.popPositive);
		Button cancel=(Button)view.findViewById(R.id.popNegative);

		title.setText(getResources().getString(R.string.advice_feedback_done));
		text.setText(Html.fromHtml(str));

		confirm.setText(getResources().getString(R.string.advice_feedback_quit));
		cancel.setText(getResources().getString(R.string.advice_feedback_more));
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppMain.getInstance().getStat().counter("UI.Click.ActUserAdvice.FeedbackPopMore");

				dialog.cancel();
				EditText editText=(EditText)findViewById(R.id.editText);
				editText.setText("");
			}
		});
		confirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppMain.getInstance().getStat().counter("UI.Click.ActUserAdvice.FeedbackPopQuit");

				dialog.cancel();
				finish();
			}
		});

		dialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
			@Override
			public void onCancel(DialogInterface arg0) {
				TextView actionText=(TextView) findViewById(R.id.action);
				actionText.setText(getResources().getString(R.string.confirm));
			}
		});
		// Consuming every key means Back cannot dismiss the dialog; together with
		// setCanceledOnTouchOutside(false), the two buttons are the only way to close it.
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override  
			public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {  
				return true;  
			}
		});

		dialog.setContentView(view, new ViewGroup.LayoutParams(
				getResources().getDimensionPixelOffset(R.dimen.pop_normal_width),
				ViewGroup.LayoutParams.WRAP_CONTENT));
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	/**
	 * URLEncoder gives form encoding, which the replacements turn into path-style percent
	 * encoding. For example, "a b/c" encodes to "a+b%2Fc" and comes out as "a%20b/c". A null value
	 * returns an empty string, and an unknown charset is rethrown as IllegalArgumentException.
	 */
	public static String encodeUrl(String value, String charSet) {  
		if(value == null){  
			return "";  
		}   
		try{  
			value = URLEncoder.encode(value, charSet);
			value = value.replace(" ", "%20");  
			value = value.replace("+", "%20");
			value = value.replace("*", "%2A");    
			value = value.replace("%7E", "~");
			value = value.replace("%2F", "/");  
			return value;  
		} catch(UnsupportedEncodingException e)  {  
			throw new IllegalArgumentException("Failed to encode the URI.", e);  
		}  
	}

	private void feedback(final String feedback) {
		// An earlier worker is interrupted and then joined on the calling thread. If the join
		// itself is interrupted, the field is still overwritten below.
		if(mFeedbackThd!=null) {
			mFeedbackThd.interrupt();

			try {
				mFeedbackThd.join();
				mFeedbackThd = null;
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		mFeedbackThd = new ThreadEx("ActUserAdvice.Feedback") {

			@Override
			public void run() {
				super.run();

				HttpURLConnection conn = null;
				DataInputStream dis = null;

				try {
					// Positional fields take the app name, the version name, a fixed type and
					// caption, and the user text.
					final String sql="INSERT INTO feedback(app, ver, type, caption, content) VALUES ('%1$s', '%2$s', '%3$s', '%4$s', '%5$s')";
					// quotes in the user text are doubled so they stay inside the SQL string literal
					String formatedSql=String.format(sql, 
							getResources().getString(R.string.app_name), 
							Cmn.getVersionName(AppMain.getInstance()), 
							"BugReport",
							"no special",
							feedback.replace("'", "''"));
					String url=Setting.getInstance().getString("FeedbackUrl", USER_FEEDBACK_URL)+"&sql="+encodeUrl(formatedSql, "utf-8");

					URL serverUrl=new URL(url);
					conn = (HttpURLConnection) serverUrl.openConnection();   
					conn.setRequestMethod("GET");   
					// Connect and read each time out after 20 seconds, so a dead server ends in
					// the error path rather than blocking forever.
					conn.setConnectTimeout(20000); 
					conn.setReadTimeout(20000);
					conn.setUseCaches(false); 
					conn.connect();
					dis = new DataInputStream(conn.getInputStream());

					BufferedReader br = new BufferedReader(new InputStreamReader(dis));
					String line = "";
					String str = "";
					// Lines are joined without separators, because the body is only tested for
					// being empty.
					while((line=br.readLine()) != null){
						str += line;
					}

					// An empty body sends no notify, so the spinner and the "applying" label stay
					// and the submit row remains locked.
					if(!TextUtils.isEmpty(str)) {
						class ResultNotify extends ActCmn.Notify {
							@Override
							public void onNotify() {
								TextView text=(TextView) findViewById(R.id.action);
								text.setText(getResources().getString(R.string.advice_feedback_done));
								LinearLayout actionLayout=(LinearLayout)findViewById(R.id.actionLayout);
								if(actionLayout.getChildCount()>1 && (actionLayout.getChildAt(1) instanceof ProgressBar)) {
									actionLayout.removeViewAt(1);
								}

								dialogFeedbackResult(getResources().getString(R.string.advice_feedback_result_desc));
							}
						}
						sendNotify(new ResultNotify());
					}

				} catch(Exception e) {
					// Any exception in the request path lands here: a malformed URL, a failed
					// connect, a read timeout or an error status raised by getInputStream. It
					// restores the label, removes the spinner and shows a toast.
					class ErrorNotify extends ActCmn.Notify {
						@Override
						public void onNotify() {
							TextView text=(TextView) findViewById(R.id.action);
							text.setText(getResources().getString(R.string.confirm));
							LinearLayout actionLayout=(LinearLayout)findViewById(R.id.actionLayout);
							if(actionLayout.getChildCount()>1 && (actionLayout.getChildAt(1) instanceof ProgressBar)) {
								actionLayout.removeViewAt(1);
							}
							Toast.makeText(AppMain.getInstance(), getResources().getString(R.string.advice_feedback_internet_exception), Toast.LENGTH_SHORT).show();
						}
					}
					sendNotify(new ErrorNotify());
				} finally {
					// Closing the stream and disconnecting happen whether the request succeeded or
					// not.
					try {
						if (dis!=null)
							dis.close();
						if (conn!=null)
							conn.disconnect();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		};
		mFeedbackThd.start();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_user_response);

		initCaption();
		findViews();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if(mFeedbackThd!=null) {
			// Not waited for: interrupt does not stop the request's network I/O.
			mFeedbackThd.interrupt();
			mFeedbackThd = null;
		}
	}
}
