/*
 * Builds a one-group settings form of six web-link rows, a mail row and a version row, all drawn
 * by the BWFormFragment base. Each web row opens its URL resource through an ACTION_VIEW intent
 * and sends the row label as a title extra. The mail row opens a chooser for sending mail, and the
 * version row shows the installed package's version. The group is built in onCreateView, after the
 * base class has inflated its view, and then turned into views.
 */
package com.evvania.android.fragment;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.evvania.android.BuildConfig;
import com.evvania.android.R;
import com.evvania.android.activity.BaseActivity;
import com.evvania.android.form.BWFormFragment;
import com.evvania.android.form.BWFormGroup;
import com.evvania.android.form.BWFormModel;

/**
 * Fragment for about page.
 *
 */
public class AboutFragment extends BWFormFragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The base class inflates the view first; the group and its views are built only after
		// that.
		View ret = super.onCreateView(inflater, container, savedInstanceState);
		createGroup();
		return ret;
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		return super.onContextItemSelected(item);
	}
	
	private void createGroup() {
		// Clearing first means a repeated onCreateView, such as a return from the back stack,
		// replaces the rows instead of adding duplicates.
		groups.clear();
		BWFormGroup settingChoices = new BWFormGroup(R.string.settings_title, getResources());
		// Rows are added in the order they appear on screen.
		settingChoices.add(createWebModel(R.string.SETTINGS_EVVANIA_BLOG, R.string.EVVANIA_BLOG_URL));
		settingChoices.add(createWebModel(R.string.SETTINGS_EVVANIA_FACEBOOK, R.string.EVVANIA_FACEBOOK_URL));
		settingChoices.add(createWebModel(R.string.SETTINGS_EVVANIA_TWITTER, R.string.EVVANIA_TWITTER_URL));
		settingChoices.add(createWebModel(R.string.SETTINGS_FAQ, R.string.EVVANIA_FAQ_URL));
		settingChoices.add(createWebModel(R.string.SETTINGS_TERMS_OF_SERVICE, R.string.TERMS_OF_SERVICE_URL));
		settingChoices.add(createWebModel(R.string.SETTINGS_PRIVACY_POLICY, R.string.PRIVACY_POLICY_URL));
		settingChoices.add(createQuestionModel());
		settingChoices.add(createVersionInfoModel());
		addGroup(settingChoices);
		createViews();
	}
	
	private BWFormModel baseModel(int modelNameResource) {
		BWFormModel model = new BWFormModel(getResources().getString(modelNameResource));
		return withImageGone(model);
	}
	
	/**
	 * The URL string is resolved when the row is clicked, not when it is built, and the label goes
	 * out as BaseActivity.EXTRA_TITLE for the receiving activity.
	 */
	private BWFormModel createWebModel(final int modelNameResource, final int urlResource) {
		BWFormModel model = baseModel(modelNameResource);
		model.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				String url = getResources().getString(urlResource);
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(url));
				intent.putExtra(BaseActivity.EXTRA_TITLE, getString(modelNameResource));
				startActivity(intent);
			}
		});
		return model;
	}
	
	private BWFormModel createQuestionModel() {
		BWFormModel questionComments = baseModel(R.string.settings_question);
		questionComments.setNoImageVisibility(View.GONE);
		questionComments.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("message/rfc822");
				intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@mail.example"});
				try {
				    // The chooser lets the user pick any app that handles message/rfc822; if none
				    // exists, the catch shows a toast instead of letting the exception escape the
				    // click.
				    startActivity(Intent.createChooser(intent, "Send mail with"));
				} catch (ActivityNotFoundException ex) {
				   Toast.makeText(getActivity(), "THere are no email clients installed.", Toast.LENGTH_SHORT).show();
				}
			}
		});
		return questionComments;
	}
	
	private BWFormModel createVersionInfoModel() {
		// This label stays if the package lookup throws NameNotFoundException, which the empty
		// catch swallows.
		String versionString = " Unknown!";
		try {
			PackageInfo info = getActivity().getPackageManager().getPackageInfo(BuildConfig.APPLICATION_ID, 0);
			// For example, versionName "1.2" and versionCode 7 give "Version: 1.2/7".
			versionString = String.format("Version: %s/%d", info.versionName, info.versionCode);
		} catch (PackageManager.NameNotFoundException e) {
		}
		return withImageGone(new BWFormModel(versionString));
	}
	
	/**
	 * Every row on this page hides its image through this helper, which returns the same model so
	 * calls can be nested.
	 */
	private BWFormModel withImageGone(BWFormModel model) {
		model.setNoImageVisibility(View.GONE);
		return model;
	}
}
