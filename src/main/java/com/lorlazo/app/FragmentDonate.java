/*
 * Donation screen with six preset amounts and an other-amount option. Each choice opens
 * mActivity.data.donate_url with the chosen amount put in place of the AMTTOPAY placeholder.
 * onActivityCreated labels each preset row with the site currency symbol, stores the bare amount
 * as the row's tag and attaches one shared listener. The listener reads the tag back, or, for the
 * other-amount row, shows a dialog where the amount is typed. Optional HTML text from the site is
 * rendered with clickable links, and a URL opens only when mActivity.checkInternet() returns true.
 */
package com.lorlazo.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zenrirex.util.RBIntentHelper;

public class FragmentDonate extends AppFragment {
	private TextView sponsorView;
	private LinearLayout amount18Layout;
	private LinearLayout amount36Layout;
	private LinearLayout amount50Layout;
	private LinearLayout amount100Layout;
	private LinearLayout amount180Layout;
	private LinearLayout amount360Layout;
	private LinearLayout otherAmountLayout;
	
	@Override
	@NonNull
	public String getFragmentTag() {
		return "FragmentDonate";
	}
	
	private void bindViews() {
		sponsorView = findViewById(R.id.tvSponsor);
		amount18Layout = findViewById(R.id.layout18);
		amount36Layout = findViewById(R.id.layout36);
		amount50Layout = findViewById(R.id.layout50);
		amount100Layout = findViewById(R.id.layout100);
		amount180Layout = findViewById(R.id.layout180);
		amount360Layout = findViewById(R.id.layout360);
		otherAmountLayout = findViewById(R.id.layoutOtherAmount);
	}
	
	@Override
	public String getTitle(final Context context) {
		return context.getString(R.string.donate);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		bindViews();
		
		DonateClickListener mListener = new DonateClickListener();

		amount18Layout.setOnClickListener(mListener);
		amount36Layout.setOnClickListener(mListener);
		amount50Layout.setOnClickListener(mListener);
		amount100Layout.setOnClickListener(mListener);
		amount180Layout.setOnClickListener(mListener);
		amount360Layout.setOnClickListener(mListener);
		otherAmountLayout.setOnClickListener(mListener);

		// The order must match the rows below: index 0 goes to the 18 row and index 5 to the 360
		// row. Each row's first child must be a TextView or the cast fails.
		String[] amounts = new String[] {"18","36","50","100","180","360"};
		
		((TextView)amount18Layout.getChildAt(0)).setText(mActivity.data.site.currency_symbol+amounts[0]);
		// The tag holds the plain number without the symbol, for example label "$18" but tag "18",
		// because the click handler puts the tag straight into the URL.
		amount18Layout.setTag(amounts[0]);
		
		((TextView)amount36Layout.getChildAt(0)).setText(mActivity.data.site.currency_symbol+amounts[1]);
		amount36Layout.setTag(amounts[1]);
		
		((TextView)amount50Layout.getChildAt(0)).setText(mActivity.data.site.currency_symbol+amounts[2]);
		amount50Layout.setTag(amounts[2]);
		
		((TextView)amount100Layout.getChildAt(0)).setText(mActivity.data.site.currency_symbol+amounts[3]);
		amount100Layout.setTag(amounts[3]);
		
		((TextView)amount180Layout.getChildAt(0)).setText(mActivity.data.site.currency_symbol+amounts[4]);
		amount180Layout.setTag(amounts[4]);
		
		((TextView)amount360Layout.getChildAt(0)).setText(mActivity.data.site.currency_symbol+amounts[5]);
		amount360Layout.setTag(amounts[5]);
		
		if (!TextUtils.isEmpty(mActivity.data.site.donate_page_text)) {
			// The site text is wrapped in a div with white Helvetica styling before it is parsed
			// as HTML. Linkify then marks web, email, phone and map addresses, and
			// LinkMovementMethod makes those links tappable. When the text is empty, the view
			// keeps its layout default.
			String donateHtml = String.format("<div style=\"font-family:Helvetica;color:white\">%s</div>", mActivity.data.site.donate_page_text);
			sponsorView.setText(Html.fromHtml(donateHtml));
			Linkify.addLinks(sponsorView, Linkify.ALL);
			sponsorView.setMovementMethod(LinkMovementMethod.getInstance());
		}
	}
	
	@Override
	@Nullable
	public View onCreateView(@NonNull LayoutInflater inflator, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		return inflator.inflate(R.layout.fragment_donate, container, false);
	}
	
	private class DonateClickListener implements View.OnClickListener {
		private void showOtherAmountDialog() {
			// A new dialog and input view are built on each tap of the other-amount row.
			final AlertDialog.Builder mBuilder = new AlertDialog.Builder(mActivity);
			mBuilder.setTitle(R.string.other_amount);
			final View mView = LayoutInflater.from(mActivity).inflate(R.layout.dialog_other_amount, null, false);
			mBuilder.setView(mView);

			final EditText amountInput = mView.findViewById(R.id.etAmt);

			mBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					final String amount = amountInput.getText().toString();
					// The typed text goes into the URL unchanged, so an empty input replaces
					// AMTTOPAY with nothing.
					String url = mActivity.data.donate_url.replace("AMTTOPAY", amount);

					// With no connection nothing opens, though the positive button still closes
					// the dialog.
					if (mActivity.checkInternet()) RBIntentHelper.launchURL(mActivity, url);
				}
			});

			mBuilder.setNegativeButton(android.R.string.cancel, null);
			mBuilder.create().show();

			// Open the soft keyboard after the dialog is created
			amountInput.post(new Runnable() {
				@Override
				public void run() {
					// Posting to the input's queue runs this on a later pass, after show() has
					// attached the dialog window.
					InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
					if (imm != null) {
						imm.showSoftInput(amountInput, InputMethodManager.SHOW_IMPLICIT);
						amountInput.requestFocus();
					}
				}
			});
		}

		@Override
		public void onClick(View v) {
			switch(v.getId()) {
			// The other-amount row has no tag, so it needs its own case; every preset row falls to
			// default and uses its tag.
			case R.id.layoutOtherAmount:
				showOtherAmountDialog();
				break;
			default:
				// replace swaps every AMTTOPAY in the URL. For example, a donate_url ending in
				// "amt=AMTTOPAY" with tag "36" becomes one ending in "amt=36".
				String url = mActivity.data.donate_url.replace("AMTTOPAY", (String)v.getTag());
				if (mActivity.checkInternet()) RBIntentHelper.launchURL(mActivity, url);
				break;
			}
		}
	}
}
