/*
 * Shows one user's profile: avatar, names, tier badge and progress, join age, bio, follower, view
 * and like counts, and rows that open the user's streams, settings and messaging. onCreate takes
 * the user from the account session or from ModelCache by id. initViews binds the views, starts a
 * load for an unloaded user and picks self-profile or visitor behaviour from the host activity.
 * refreshUserViews fills every view from the user and runs after the load, on resume and on
 * profile-refresh events, while other bus handlers update the avatar and follow state. A new
 * avatar comes back through onActivityResult, is uploaded, and is announced with an
 * AvatarChangedEvent.
 */
package com.norlarix.app.baseUI.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.NestedScrollView;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.norlarix.R;
import com.norlarix.app.PVApplication;
import com.norlarix.app.baseUI.activity.PVActionBarActivity;
import com.norlarix.app.baseUI.activity.PVEntityGridActivity;
import com.norlarix.app.baseUI.activity.PVEntityVerticalStreamActivity;
import com.norlarix.app.baseUI.activity.PVSubActionActivity;
import com.norlarix.app.baseUI.activity.PVWebViewActivity;
import com.norlarix.app.baseUI.widgets.PVEllipsizingTextView;
import com.norlarix.app.baseUI.widgets.PVSquareImgView;
import com.norlarix.app.feeds.PVUserGroupsVerticalStreamActivity;
import com.norlarix.app.profile.PVImageTakingActivity;
import com.norlarix.app.profile.ProfileSettingFragment;
import com.norlarix.app.profile.PVUserProfileActivity;
import com.norlarix.data.cache.EntityDataSource;
import com.norlarix.model.Entity;
import com.norlarix.model.ModelCache;
import com.norlarix.model.TierProgress;
import com.norlarix.model.User;
import com.norlarix.utils.AccountSession;
import com.norlarix.utils.Logger;
import com.norlarix.utils.ViewUtils;
import com.norlarix.utils.ViewUtils2;
import com.norlarix.utils.events.Events;
import com.norlarix.utils.analytics.AnalyticsTracker;
import com.norlarix.utils.json.JsonObject;
import com.norlarix.utils.imagecache.ImageLoader;
import com.soundcloud.android.crop.Crop;

import java.text.NumberFormat;

/**
 * Implementing Response.Listener<Entity> lets user.loadUser(this) deliver the load result to
 * onResponse.
 */
public class PVUserFragment extends ActionBarFragment implements
		View.OnClickListener, Response.Listener<Entity> {

	private PVSquareImgView userImage;
	private TextView profileName;
	private TextView realName;
	private TextView badge;
	private TextView followersValue, viewsValue, likesValue;
	private TextView joinDate;
	private LinearLayout settingsList;
	private View profileCard, actionButtonLayout;
	private PVEllipsizingTextView detailsText;
	private TextView occupation;
	private TextView badgeProgressMessage;
	private View tieringProgressBar;
	private Button followButton;
	private Button messageButton;
	private NestedScrollView scrollView;
	private LinearLayout topTierNotReached;
	private TextView topTierReached;
	private RelativeLayout progressBarLayout;

	private View progressBarContainer;
	private TextView followersName;
	private TextView viewsName;
	private TextView likesName;
	private boolean loggedInUser; // if current logged in user

	/**
	 * Stays null when there are no arguments, the id is empty or the cache has no entry, and is
	 * cleared in onDetach.
	 */
	private User user;

	private View progressBarSeparator;
	private View contestWinsItem;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle args = getArguments();
		if (args != null) {
			// getBoolean returns false when the key is absent, so the cache lookup path is the
			// default.
			this.loggedInUser = args
					.getBoolean("IS_LOGGEDIN_USER_KEY");
			if (this.loggedInUser) {
				user = AccountSession.getCurrentUser();
			} else {
				String userId = args
						.getString("SUB_ACTION_USER_PROFILE_USER");
				if (!TextUtils.isEmpty(userId)) {
					// The cast assumes the cached entry for this id is a User.
					user = (User) ModelCache.getInstance().getByKey(userId);
				}
			}
		}
	}

	@Override
	protected void initViews(View v, Bundle savedInstanceState) {
		// With no user, none of the view fields are assigned and the inflated layout is left
		// unpopulated.
		if (user != null) {
			if (!user.isLoaded())
				user.loadUser(this);

			scrollView = (NestedScrollView) v.findViewById(R.id.user_profile_scrollview);

			//initialize views
			profileCard = v.findViewById(R.id.user_profile_card);
			profileCard.setOnClickListener(this);
			profileName = (TextView) v.findViewById(R.id.user_profile_name);
			realName= (TextView) v.findViewById(R.id.user_real_name);
			joinDate = (TextView) v.findViewById(R.id.user_join_date);
			occupation = (TextView) v.findViewById(R.id.user_occupation);
			detailsText = (PVEllipsizingTextView) v
					.findViewById(R.id.user_details_text);
			detailsText.setOnClickListener(this);

			userImage = (PVSquareImgView) v.findViewById(R.id.user_image);

			v.findViewById(R.id.stats_user_followers).setOnClickListener(this);
			// The three stat blocks share one item layout, so each name and value is looked up
			// inside its own container.
			followersName = (TextView) v.findViewById(R.id.stats_user_followers).findViewById(R.id.stats_item_name);
			followersValue = (TextView) v.findViewById(R.id.stats_user_followers).findViewById(R.id.stats_item_value);
			viewsName = (TextView) v.findViewById(R.id.stats_user_views).findViewById(R.id.stats_item_name);
			viewsValue = (TextView) v.findViewById(R.id.stats_user_views).findViewById(R.id.stats_item_value);
			likesName = (TextView) v.findViewById(R.id.stats_user_likes).findViewById(R.id.stats_item_name);
			likesValue = (TextView) v.findViewById(R.id.stats_user_likes).findViewById(R.id.stats_item_value);

			v.findViewById(R.id.nav_item_sets).setOnClickListener(this);
			v.findViewById(R.id.nav_item_items).setOnClickListener(this);
			v.findViewById(R.id.nav_item_collections).setOnClickListener(this);
			v.findViewById(R.id.nav_item_likes).setOnClickListener(this);
			v.findViewById(R.id.nav_item_following).setOnClickListener(this);
			v.findViewById(R.id.nav_item_followers).setOnClickListener(this);
			v.findViewById(R.id.nav_item_groups).setOnClickListener(this);
			contestWinsItem = v.findViewById(R.id.nav_item_contest_wins);

			settingsList = (LinearLayout) v.findViewById(R.id.settings_list_view);

			actionButtonLayout = v.findViewById(R.id.profile_action_button_layout);
			followButton = (Button) actionButtonLayout.findViewById(R.id.user_follow_btn);
			followButton.setOnClickListener(this);
			messageButton = (Button) actionButtonLayout.findViewById(R.id.user_message_btn);
			messageButton.setOnClickListener(this);

			progressBarSeparator = v.findViewById(R.id.user_progress_bar_separator);
			progressBarContainer = v.findViewById(R.id.user_progress_bar_layout_container);
			progressBarLayout = (RelativeLayout) progressBarContainer.findViewById(R.id.user_progress_bar_layout);
			progressBarLayout.setOnClickListener(this);
			badge = (TextView) v.findViewById(R.id.user_profile_badge);
			badgeProgressMessage = (TextView) v.findViewById(R.id.badge_progress_bar_message);
			topTierNotReached = (LinearLayout) v.findViewById(R.id.top_tier_not_reached);
			topTierReached = (TextView) v.findViewById(R.id.top_tier_reached);
			tieringProgressBar = v.findViewById(R.id.tiering_progress_bar);

			//initialize behaviors
			if(getActivity() instanceof  PVUserProfileActivity) {
				userImage.setOnClickListener(this);
				settingsList.setVisibility(View.VISIBLE);
				v.findViewById(R.id.settings_list_item_profile).setOnClickListener(this);
				v.findViewById(R.id.settings_list_item_account).setOnClickListener(this);
				v.findViewById(R.id.settings_list_item_sharing).setOnClickListener(this);
				actionButtonLayout.setVisibility(View.GONE);
			} else {
				userImage.setClickable(false);
				profileCard.setClickable(false);
				settingsList.setVisibility(View.GONE);
				actionButtonLayout.setVisibility(AccountSession.isCurrentUser(user) ? View.GONE : View.VISIBLE);
			}
			refreshUserViews();
			// The view returns to the top after being filled.
			scrollView.smoothScrollTo(0, 0);
		}
	}

	@Override
	protected boolean hasActionBarMenu() {
		return false;
	}

	@Override
	public void onResponse(Entity result) {
		// Runs when the load started by initViews or onResume finishes.
		refreshUserViews();
		return;
	}

	@SuppressLint("DefaultLocale")
	private void refreshUserViews() {

		// Guards the calls from onResume and events after onDetach has cleared the user.
		if (user == null)
			return;

		ImageLoader.bindEntity(userImage, user);

		TierProgress progress = user.getCommunityTier();
		// The badge is only made visible when the tier has a non-empty title; this method never
		// hides it.
		if (progress != null && !"".equals(progress.getTitle())) {
			badge.setText(progress.getTitle().toUpperCase());
			badge.setCompoundDrawablesWithIntrinsicBounds(TierProgress.tierIcon(progress.getCurrentLevel()), 0, 0, 0);
			badge.setVisibility(View.VISIBLE);
		}

		// Example: label "jane_doe99" and display name "Jane Doe" both normalize to "janedoe", so
		// only "Jane Doe" is shown and the second name line is hidden.
		if(isSameName(user.getLabel(), user.getDisplayName())) {
			profileName.setText(user.getDisplayName());
			realName.setVisibility(View.GONE);
		} else {
			profileName.setText(user.getLabel());
			if(TextUtils.isEmpty(user.getDisplayName())) {
				realName.setVisibility(View.GONE);
			}
			else {
				realName.setText(user.getDisplayName());
				realName.setVisibility(View.VISIBLE);
			}
		}

		if (TextUtils.isEmpty(user.getOccupation())) {
			occupation.setVisibility(View.GONE);
		} else {
			occupation.setText(user.getOccupation());
			occupation.setVisibility(View.VISIBLE);
		}

		// The join line appears only once the user is loaded and has a creation date.
		if (user.isLoaded() && user.getCreatedOn() != null) {
			String timeAgo = ViewUtils2.timeSinceMillis(user.getCreatedOn().getTime(), "");
			// A result equal to the time_new string becomes just_joined; anything else becomes
			// "joined X ago", and both are upper-cased.
			if (timeAgo.equals(PVApplication.getInstance().getString(R.string.time_new)))
				timeAgo = PVApplication.getInstance().getString(R.string.just_joined);
			else
				timeAgo = String.format("%s %s %s", PVApplication.getInstance().getString(R.string.joined), timeAgo, PVApplication.getInstance().getString(R.string.ago));
			joinDate.setText(timeAgo.toUpperCase());
			joinDate.setVisibility(View.VISIBLE);
		} else {
			joinDate.setVisibility(View.GONE);
		}

		if (TextUtils.isEmpty(user.getAbout())) {
			detailsText.setVisibility(View.GONE);
		} else {
			detailsText.setVisibility(View.VISIBLE);
			detailsText.setText(user.getAbout());
		}

		// Indexes 0, 1 and 2 stand for followers, views and likes in both getStatText and
		// getStatValue.
		followersName.setText(getStatText(0));
		viewsName.setText(getStatText(1));
		likesName.setText(getStatText(2));

		// Before loading, each value shows the empty_value placeholder while the plural labels use
		// a count of 0.
		followersValue.setText(getStatValue(0));
		viewsValue.setText(getStatValue(1));
		likesValue.setText(getStatValue(2));

		ViewUtils.setFollowButton(followButton, user.isFollowing());
		user.refreshUnreadCounts(null);
		updateTierProgress();

		contestWinsItem.setOnClickListener(this);
	}

	private void updateTierProgress()
	{
		// show tier badge progress status
		final TierProgress progress = user.getCommunityTier();
		// The progress section only appears for the session's own user whose tier has a mode set.
		if (progress==null || progress.getMode()==null || !AccountSession.isCurrentUser(user)) {
			progressBarSeparator.setVisibility(View.GONE);
			progressBarContainer.setVisibility(View.GONE);
		} else {
			progressBarSeparator.setVisibility(View.VISIBLE);
			progressBarContainer.setVisibility(View.VISIBLE);
			// Achieved tiers show the top-tier panel; otherwise the progress panel shows the bar
			// and a message.
			if (progress.isAchieved()) {
				topTierReached.setVisibility(View.VISIBLE);
			} else {
				// Users who are maintaining their tier get the maintain message; everyone else
				// gets the normal progress message.
				final String progressMessage = progress.isMaintaining() ? ViewUtils.getString(R.string.tier_progress_maintain_message) : ViewUtils.getString(R.string.tier_progress_normal_message);
				topTierNotReached.setVisibility(View.VISIBLE);
				ViewUtils.setTieringProgress(progress, tieringProgressBar);
				badgeProgressMessage.setText(progressMessage);
			}
		}
	}

	private boolean isSameName(String label, String name) {
		// An empty display name never matches, so the label is shown and the second name line is
		// hidden.
		if(TextUtils.isEmpty(name))
			return false;
		// Both names are lower-cased and stripped of underscores, hyphens, spaces, dots, digits,
		// parentheses and exclamation marks before comparing.
		String rawName = name.toLowerCase().replaceAll("[_\\- .0123456789()!]", "");
		label = label.toLowerCase().replaceAll("[_\\- .0123456789()!]", "");
		return label.equals(rawName);
	}

	private String getStatText(int i) {
		switch (i) {
			case 0:
				return ViewUtils.getQuantityString(R.plurals.FOLLOWER,getFollowerCount());
			case 1:
				return ViewUtils.getQuantityString(R.plurals.VIEW,getViewCount());
			case 2:
				return ViewUtils.getQuantityString(R.plurals.LIKE,getLikeCount());
			default:
				// Indexes outside 0–2 give an empty label.
				return "";
		}
	}

	private String getStatValue(int i) {
		if (!user.isLoaded()) {
			// An unloaded user shows the placeholder for every index.
			return getString(R.string.empty_value);
		} else {
			if (i == 0) {
				// NumberFormat uses the default locale, so 12345 shows as "12,345" in an English
				// locale.
				return NumberFormat.getInstance().format(getFollowerCount());
			} else if (i == 1) {
				return NumberFormat.getInstance().format(getViewCount());
			} else if (i == 2) {
				return NumberFormat.getInstance().format(getLikeCount());
			}
		}
		return "";
	}

	private int getFollowerCount() {
		// Negative follower counts are clamped to 0; view and like counts are passed through
		// unchanged.
		return user != null && user.isLoaded() && user.getFollowerCount()>=0 ? user.getFollowerCount() : 0;
	}

	private int getViewCount() {
		return user != null && user.isLoaded() ? user.getTotalViewCount() : 0;
	}

	private int getLikeCount() {
		return user != null && user.isLoaded() ? user.getLikeCount() : 0;
	}

	@Override
	public void onClick(View v) {
		// The cast assumes the host is a PVActionBarActivity.
		PVActionBarActivity hostActivity = (PVActionBarActivity) getActivity();
		switch (v.getId()) {
		case R.id.user_image:
			// open image picker
			PVImageTakingActivity.launchCapture(hostActivity, this, true);
			break;
		case R.id.user_profile_card:
			openProfileSettings();
			break;
		case R.id.user_progress_bar_layout:
			// This row is only visible after updateTierProgress has found a non-null tier, so
			// getCommunityTier returns a value here.
			PVWebViewActivity.launch(getActivity(), user.getCommunityTier().getExtraInfoUrl(), ViewUtils.getString(R.string.community_tier_webpage_title), false);
			break;
		case R.id.user_details_text:
			// The dialog title is the About string formatted with the user's label.
			String title = getString(R.string.About, user.getLabel());
			showDescription(title, user.getAbout());
			break;
		case R.id.stats_user_followers:
			// open followers list
			PVSubActionActivity.startContacts(hostActivity, user.getFollowersStream(), getString(R.string.who_following,user.getLabel()), getString(R.string.no_one_following,user.getLabel()), "user-followers");
			break;
		case R.id.user_follow_btn:
			// Only starts the toggle; the button and follower stats are updated by the FOLLOW
			// ActionEvent handler.
			user.toggleFollow(hostActivity);
			break;
		case R.id.user_message_btn:
			PVSubActionActivity.startMessages(hostActivity, user, true);
			AnalyticsTracker.trackEngagement("messageuser", "userfull");
			break;
		case R.id.nav_item_sets:
			PVEntityVerticalStreamActivity.launch(hostActivity, 0,
					user.getSetsStream(), getString(R.string.sets_by,user.getLabel()), getString(R.string.no_sets), "user-sets");
			break;
		case R.id.nav_item_items:
			PVEntityGridActivity.launch(hostActivity, user.getLikedThingsStream(), getString(R.string.items_from,user.getLabel()), true, 2, "user-things");
			break;			
		case R.id.nav_item_collections:
			PVEntityVerticalStreamActivity.launch(hostActivity, 0,
					user.getCollectionsStream(),getString(R.string.collections_by,user.getLabel()), getString(R.string.no_collections),"user-collection", true);
			break;
		case R.id.nav_item_likes:
			PVEntityVerticalStreamActivity.launch(hostActivity, 0,
					user.getLikedItemsStream(), getString(R.string.likes_by,user.getLabel()), getString(R.string.no_likes), "user-likes");
			break;
		case R.id.nav_item_following:
			PVSubActionActivity.startContacts(hostActivity, user.getFollowingStream(), getString(R.string.is_follwing,user.getLabel()), getString(R.string.not_following), "user-following");
			break;
		case R.id.nav_item_followers:
			PVSubActionActivity.startContacts(hostActivity, user.getFollowersStream(), getString(R.string.who_following,user.getLabel()), String.format(getString(R.string.no_one_following),user.getLabel()), "user-follower");
			break;
		case R.id.nav_item_groups:
			PVUserGroupsVerticalStreamActivity.launch(getActivity(),
					user.getGroupStream(null), getString(R.string.groups), getString(R.string.no_groups), "user-groups", user);
			break;
		case R.id.nav_item_contest_wins:
		{
			// Contest wins have no stream on the user, so a data source is built from a path
			// template and params holding the user's entity id.
			JsonObject params = new JsonObject();
			params.put("id", user.getEntityId());
			PVEntityVerticalStreamActivity.launch(hostActivity, 0, new EntityDataSource("1.0/user/%s/contest_win", params), getString(R.string.wins_by,user.getLabel()), getString(R.string.no_contest_wins), "user-contest-wins");
			break;
		}
		case R.id.settings_list_item_account:
			PVSubActionActivity.startAccountSettings(getActivity());
			break;
		case R.id.settings_list_item_profile:
			openProfileSettings();
			break;
		case R.id.settings_list_item_sharing:
			PVSubActionActivity.startSharingServices(getActivity());
			break;
		default:
			break;
		}
	}

	private void openProfileSettings()
	{
		PVSubActionActivity.startProfileSettings(getActivity());
	}

	@Override
	public void setMenuVisibility(boolean menuVisible) {
		super.setMenuVisibility(menuVisible);
		// When the menu is hidden the scroll resets to the top. scrollView is null when initViews
		// has not run or there was no user.
		if(!menuVisible) {
			if(scrollView!=null) {
				scrollView.smoothScrollTo(0, 0);
			}
		}
		if(menuVisible) {
			if(getActivity()!=null) {
				// When the menu becomes visible the options menu is rebuilt, because
				// hasActionBarMenu returns false for this fragment.
				getActivity().invalidateOptionsMenu();
			}
		}
	}

	@Override
	protected int getLayoutId() {
		return R.layout.profile_fragment;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// With user null, refreshUserViews becomes a no-op and the event handlers skip their work.
		user = null;
	}

	@Override
	public void onResume() {
		// The base onResume runs first and may report the "profile" page view; the views are then
		// refreshed from whatever the user holds.
		super.onResume();
		refreshUserViews();
		// For the session's own user the profile is reloaded on every resume, so edits made
		// elsewhere reach onResponse.
		if (AccountSession.isCurrentUser(user))
			user.loadUser(this);
	}

	protected void showDescription(String title, String description) {
		AnalyticsTracker.trackNavigation("openuserdescription", user.getEntityId());
		// DescriptionFragment gets the text and its title through arguments; BaseFragment.onCreate
		// reads the title from FRAGMENT_TITLE_KEY.
		Fragment fragment = new DescriptionFragment();
		Bundle args = new Bundle();
		args.putString("DESC_STRING_KEY", description);
		args.putString("FRAGMENT_TITLE_KEY", title);
		fragment.setArguments(args);
		((PVActionBarActivity)getActivity()).showFragmentDefault(fragment);
	}

	public void onEventMainThread(final Events.AvatarChangedEvent event) {
		// Fired after a successful avatar upload; rebinds the image from the user's updated icon.
		ImageLoader.bindEntity(userImage, user);
	}


	public void onEventMainThread(final Events.ProfileRefreshEvent event) {
		// Only refresh requests coming from ProfileSettingFragment trigger a rebuild.
		if (ProfileSettingFragment.TAG.equals(event.fragmentTag))
			refreshUserViews();
	}

	public void onEventMainThread(final Events.ActionEvent event) {
		// Only events about this profile's user are handled; FOLLOW updates the button and the
		// follower stat.
		if (user != null && user.equals(event.user)) {
			switch (event.action) {
			case BUDDY_ICON:
				ImageLoader.bindEntity(userImage, user);
				break;
			case FOLLOW:
				// These view fields stay null until initViews has run with a user.
				if (followButton != null) {
					ViewUtils.setFollowButton(followButton,
							user.isFollowing());
				}
				if (followersValue != null) {
					followersValue.setText(getStatValue(0));
				}
				if(followersName != null) {
					followersName.setText(getStatText(0));
				}
				break;
			default:
				break;
			}
		}
	}

	@Override
	public String getPageName() {
		return "profile";
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent result) {
		super.onActivityResult(requestCode, resultCode, result);
		switch (requestCode) {
		case 1:
			if (resultCode == Activity.RESULT_OK) {
				// Request code 1 is handled as a crop result: Crop.getOutput reads the cropped
				// image's Uri from the returned intent.
				Uri outputUri = Crop.getOutput(result);
				ViewUtils2.uploadBuddyIcon(getActivity(), outputUri,
						new Response.Listener<JsonObject>() {
							@Override
							public void onResponse(JsonObject result) {
								// A non-empty buddyicon in the "result" object counts as success;
								// the session user's icon is updated and AvatarChangedEvent makes
								// every listening profile rebind its avatar.
								JsonObject jsonObject = result
										.getJsonObject("result");
								if (jsonObject != null) {
									String icon = jsonObject
											.getString("buddyicon");
									if (!TextUtils.isEmpty(icon)) {
										Logger.debugCaller("successfully updated user profile");
										User user = AccountSession
												.getCurrentUser();
										if (user != null) {
											user.setBuddyIcon(icon);
										}
										de.greenrobot.event.EventBus.getDefault().post(
												new Events.AvatarChangedEvent());
									}
								}
							}
						});
			}
			break;
		default:
			break;
		}
	}
}
