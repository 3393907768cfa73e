/*
 * Shows the app's settings screen. The activity hosts PrefsFragment, which builds its entries from
 * R.xml.preferences, fills list summaries from the saved values and keeps them current through
 * change listeners. Most navigation entries change nothing here: they store their own key under
 * "pref_next" in the default SharedPreferences and close the activity, so the key is left behind
 * for whatever screen comes next. Other entries open the system notification settings or a fixed
 * web page in a Custom Tab. The static sharedPrefs is assigned in the fragment's onCreate, and
 * every later write depends on that having run.
 */
package air.kukulive.mailnon;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import androidx.browser.customtabs.CustomTabsIntent;

public class Preferences extends Activity {

    /**
     * Shared between the activity and the fragment's handlers. It is null until
     * PrefsFragment.onCreate assigns it, so finishWithPrefNext only works after the fragment has
     * been created.
     */
    static SharedPreferences sharedPrefs;

    /**
     * Holds the menu from the latest onCreateOptionsMenu call; nothing in this class reads it
     * back.
     */
    static Menu menu;

	/**
	 * Every message goes to the debug log under the tag "MailNow" with a "trace(): " prefix. The
	 * summary helpers use it to log the raw stored value they receive.
	 */
	public static void trace(String message) {
		// trace message
		Log.d("MailNow", "trace(): " + message);
	}		


    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Using replace rather than add leaves exactly one PrefsFragment in the content area.
		getFragmentManager()
			.beginTransaction()
			.replace(android.R.id.content, new PrefsFragment())
			.commit();

        // A custom theme is chosen only on API 26 and below; newer releases keep the activity's
        // own theme.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.O) {
            //version8.0までは設定画面を変更する（JBみたいな白黒スタイル

            int themeId;

            // The "on" case selects the dark theme. Every other case, including a null state,
            // falls to the light theme.
            if (MainActivity.darkModeState == "on") {
                themeId = R.style.PreferenceTheme_Dark;
            } else {
                themeId = R.style.PreferenceTheme_Light;
            }
            setTheme(themeId);
        }

	}

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	public static class PrefsFragment extends PreferenceFragment {

		/**
		 * Records which entry was tapped and then closes the host activity. commit() writes
		 * synchronously, so the key is saved before finish() runs. If anything throws, for example
		 * when sharedPrefs is still null, the error is only logged and the activity stays open.
		 */
		private void finishWithPrefNext(Activity actv, String keyid) {
			try {
	            // 変更にコミット
				SharedPreferences.Editor newPrefs = sharedPrefs.edit();
	            // The "" + keyid concatenation turns a null key into the text "null" instead of
	            // storing null.
	            newPrefs.putString("pref_next", "" + keyid);
	            newPrefs.commit();
	            
				actv.finish();

			} catch (Exception e) {
				Log.d("MailNow", "finishSetPrefNext error:" + e);
			}
		}		
		

        /**
         * Maps the stored browser value to a localized label. Only "BrowserApp" gives
         * browser_runapp; any other string gives browser_inapp. A null value throws at equals, and
         * onCreate's surrounding catch then logs it.
         */
        private void setBrowserSummary(String browser_setting, ListPreference pref) {

            trace(browser_setting);

            String summaryMessage = "";
            if (browser_setting.equals("BrowserApp")) {
                summaryMessage = "" + getActivity().getResources().getString(R.string.browser_runapp);
            } else {
                summaryMessage = "" + getActivity().getResources().getString(R.string.browser_inapp);
            }

            pref.setSummary(summaryMessage);

        }


        /**
         * Recognizes four exact values: "Address", "Inbox", "Outbox" and "New". Anything else,
         * such as "" or an unknown key, shows tab_default. As in the browser helper, a null value
         * throws before any summary is set.
         */
        private void setFirstTabSummary(String firsttab_setting, ListPreference pref) {

            trace(firsttab_setting);

            String summaryMessage = "";
            if (firsttab_setting.equals("Address")) {
                summaryMessage = "" + getActivity().getResources().getString(R.string.action_tab_address);
            } else if (firsttab_setting.equals("Inbox")) {
                summaryMessage = "" + getActivity().getResources().getString(R.string.action_tab_inbox);
            } else if (firsttab_setting.equals("Outbox")) {
                summaryMessage = "" + getActivity().getResources().getString(R.string.action_tab_outbox);
            } else if (firsttab_setting.equals("New")) {
                summaryMessage = "" + getActivity().getResources().getString(R.string.action_tab_new);
            } else {
                summaryMessage = "" + getActivity().getResources().getString(R.string.tab_default);
            }

            pref.setSummary(summaryMessage);

        }


        /**
         * Only the exact string "Only passcode" shows the onlypasscode label. Every other value,
         * including a case variant, shows security_method_all.
         */
        private void setSecuritySummary(String security_setting, ListPreference pref) {

            trace(security_setting);

            String summaryMessage = "";
            if (security_setting.equals("Only passcode")) {
                summaryMessage = "" + getActivity().getResources().getString(R.string.security_method_onlypasscode);
            } else {
                summaryMessage = "" + getActivity().getResources().getString(R.string.security_method_all);
            }

            pref.setSummary(summaryMessage);

        }


        /**
         * Builds a different intent for each SDK level. Above API 26 it uses the app-notification
         * action with EXTRA_APP_PACKAGE and NEW_TASK. At exactly 26 it uses the same action
         * without the flag. From 21 to 25 it passes "app_package" and "app_uid" extras instead;
         * for example, SDK 23 takes that branch. KitKat opens the app-details page through a
         * package: URI. Any exception, including one from startActivity, is swallowed silently.
         */
        public void openNotificationSettings(Context context) {

            String pgkName = context.getPackageName();
            Intent intent = null;
            try {
                intent = new Intent();
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O) {
                    intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                    intent.putExtra(Settings.EXTRA_APP_PACKAGE, pgkName);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
                    intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                    intent.putExtra(Settings.EXTRA_APP_PACKAGE, pgkName);
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                    intent.putExtra("app_package", pgkName);
                    intent.putExtra("app_uid", context.getApplicationInfo().uid);
                } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.setData(Uri.parse("package:" + pgkName));
                } else {
                    // Below KitKat no intent is built and nothing is started.
                    return;
                }
                startActivity(intent);
            } catch (Exception e) {
            }
        }


		/**
		 * Opens the page in a Chrome Custom Tab. It calls getActivity(), so it must only run while
		 * the fragment is attached. Uri.parse does not validate the string.
		 */
		void openUrl(String url) {

			// ブラウザ表示用のビルダーを生成
			CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();

			// Makes the tab toolbar show the page title in addition to the URL.
			builder.setShowTitle(true);

			// URLアクセス
			CustomTabsIntent customTabsIntent = builder.build();
			customTabsIntent.launchUrl(this.getActivity(), Uri.parse(url));
		}


		/**
		 * Loads the XML and stores the default SharedPreferences in the outer static field. It
		 * then sets up each section inside its own try block, so one missing or mistyped entry
		 * only logs an error and the remaining sections still get set up.
		 */
		@SuppressWarnings("deprecation")
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// This must come before any findPreference call, because those lookups return null
			// until the hierarchy is loaded.
			addPreferencesFromResource(R.xml.preferences);

			// 共有プリファレンス設定ファイルを取得
			sharedPrefs =  PreferenceManager.getDefaultSharedPreferences(getActivity());


			// アクションバーの設定
			try {
				// getActionBar() can return null on a theme without an action bar. The
				// NullPointerException that follows is caught below and logged.
				android.app.ActionBar ab = getActivity().getActionBar();
				ab.setDisplayShowTitleEnabled(false);

				// アクションバー背景色設定
				String actionbar_bgcolor = sharedPrefs.getString("config_bgcolor", "");
				// "config_bgcolor" is stored without the leading '#'. For example, "3366CC"
				// becomes "#3366CC". An empty value keeps the theme's colours. A malformed value
				// makes parseColor throw, which is caught below, after the title has already been
				// hidden.
				if (!actionbar_bgcolor.isEmpty()) {
					ab.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#" + actionbar_bgcolor)));
					ab.setStackedBackgroundDrawable(new ColorDrawable(Color.parseColor("#" + actionbar_bgcolor)));
				}

			} catch (Exception e) {
				Log.d("MailNow", "PrefsFragment:actionbar_design error:" + e);
			}


			// パスコードロック設定項目のスタイル
			String passcode_state;

			passcode_state =  sharedPrefs.getString("passcode", "");
			// The summary reads ON whenever any non-empty passcode is stored. It reads OFF when
			// the key is missing or empty.
			if (!passcode_state.isEmpty()) {
				findPreference("pref_configpasscodelock").setSummary("ON");
			} else {
				findPreference("pref_configpasscodelock").setSummary("OFF");
			}


			// バージョン設定
			try {
				PackageManager packageManager = getActivity().getPackageManager();
				PackageInfo info = packageManager.getPackageInfo(getActivity().getPackageName(), 0);
				// For example, versionName "1.2" with versionCode 12 gives "Version: 1.2 (12)".
				String versionText = "Version: " + info.versionName  + " (" + info.versionCode + ")";

				findPreference("pref_versioninfo").setSummary("" + versionText);
			} catch (Exception e) {
				Log.d("MailNow", "PrefsFragment:getAppVersion error:" + e);
			}


			try {
				ListPreference lp;
				lp = (ListPreference) findPreference("config_firstopentab");

                //summaryを現在の設定にする
                String firstTabInitSetting = lp.getValue();
                // Sets the summary from the saved value before attaching the listener, so the
                // screen opens showing the current choice.
                setFirstTabSummary(firstTabInitSetting, lp);


				lp.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference pref, Object newVal){

						// 選択された項目を設定
                        setFirstTabSummary(newVal.toString(), (ListPreference) pref);
                        // The listener uses newVal because the ListPreference has not stored the
                        // new value yet when this runs. Returning true lets it save the value.
                        return true;
					}
				});
			} catch (Exception e) {
				Log.d("MailNow", "PrefsFragment:config_firstopentab error:" + e);
			}


			try {
				// 現在のブラウザ設定の表示
				ListPreference browser_pref;

				// Follows the same pattern as the first-tab list: show the saved value, then
				// relabel from newVal on each change.
				browser_pref = (ListPreference) findPreference("config_browser");

                //summaryを現在の設定にする
                String browserInitSetting = browser_pref.getValue();
                setBrowserSummary(browserInitSetting, browser_pref);


				browser_pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference pref, Object newVal){

						// 選択された項目を設定
                        setBrowserSummary(newVal.toString(), (ListPreference) pref);
                        return true;
					}
				});
			} catch (Exception e) {
				Log.d("MailNow", "PrefsFragment:config_browser error:" + e);
			}


			try {
				// 現在のセキュリティ設定の表示
				ListPreference security_pref;

				// Set up here like the other lists; below API 21 it is disabled further down but
				// still keeps this summary.
				security_pref = (ListPreference) findPreference("config_securitymethod2");

				//summaryを現在の設定にする
				String securityInitSetting = security_pref.getValue();
                setSecuritySummary(securityInitSetting, security_pref);


				security_pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference pref, Object newVal) {

						// 選択された項目を設定
                        setSecuritySummary(newVal.toString(), (ListPreference) pref);
                        return true;
					}
				});
			} catch (Exception e) {
				Log.d("MailNow", "PrefsFragment:config_securitymethod2 error:" + e);
			}


			try {
				// 現在の通知音設定の表示
				ListPreference pushsound_pref;

				pushsound_pref = (ListPreference) findPreference("pushconfig_sound_file");

				//summaryを現在の設定にする
				String pushsound_setting = pushsound_pref.getValue();
				// Shows the raw stored value, not a label. If nothing is stored, "" + null
				// displays "null".
				pushsound_pref.setSummary("" + pushsound_setting);

				pushsound_pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference pref, Object newVal){

						// 選択された項目を設定
						findPreference("pushconfig_sound_file").setSummary("" + newVal.toString());
						return true;
					}
				});

			} catch (Exception e) {
				Log.d("MailNow", "PrefsFragment:pushsound error:" + e);
			}


			try {
				// 現在のバイブレーション設定の表示
				ListPreference pushvibrate_pref;

				pushvibrate_pref = (ListPreference) findPreference("pushconfig_vive_pattern");

				//summaryを現在の設定にする
				String pushvibrate_pref_string = pushvibrate_pref.getValue();
				// Same raw-value summary as the sound list, so the stored pattern name is shown as
				// is.
				pushvibrate_pref.setSummary("" + pushvibrate_pref_string);

				pushvibrate_pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference pref, Object newVal){

						// 選択された項目を設定
						findPreference("pushconfig_vive_pattern").setSummary("" + newVal.toString());
						return true;
					}
				});
			} catch (Exception e) {
				Log.d("MailNow", "PrefsFragment:vive_pattern error:" + e);
			}


			// SDKバージョンに応じて通知設定とセキュリティーメソッド設定を切り替える
			try {

				// 設定画面のカテゴリを変える
				PreferenceScreen pref = getPreferenceScreen();

				// Exactly one of the two notification entries survives. KitKat and above keep the
				// entry that opens system settings; older releases keep the in-app one.
				int sdk = Build.VERSION.SDK_INT;

				if (sdk >= Build.VERSION_CODES.KITKAT) {
					pref.removePreference(findPreference("popupmenu_configpushalert"));

					findPreference("pref_configpushalert_androido").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
						@Override
						public boolean onPreferenceClick(Preference preference) {
							openNotificationSettings(getActivity());
							return true;
						}
					});
				} else {
					pref.removePreference(findPreference("popupmenu_configpushalert_androido"));
				}

				// Below API 21 the security list stays visible but cannot be changed.
				if (sdk >= Build.VERSION_CODES.LOLLIPOP) {
					Log.d("MailNow", "PrefsFragment:config_securitymethod2 is ON");
				} else {

					// Android 5.0未満なら、セキュリティーメソッド設定を無効化
					Log.d("MailNow", "PrefsFragment:config_securitymethod2 is OFF");

					ListPreference security_pref = (ListPreference) findPreference("config_securitymethod2");
					security_pref.setEnabled(false);
				}
			} catch (Exception e) {
				Log.d("MailNow", "PrefsFragment: error:" + e);
			}


			// 各設定画面へ
			findPreference("pref_addrsort").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					finishWithPrefNext(getActivity(), preference.getKey());
					return true;
				}
			});

			findPreference("pref_addrdelete").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					finishWithPrefNext(getActivity(), preference.getKey());
					return true;
				}
			});

			findPreference("pref_addrreserve").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					finishWithPrefNext(getActivity(), preference.getKey());
					return true;
				}
			});

			findPreference("pref_maildeny").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					finishWithPrefNext(getActivity(), preference.getKey());
					return true;
				}
			});

			findPreference("pref_aliaslist").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					finishWithPrefNext(getActivity(), preference.getKey());
					return true;
				}
			});

			findPreference("pref_mailform").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					finishWithPrefNext(getActivity(), preference.getKey());
					return true;
				}
			});

			findPreference("pref_transaddr").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					finishWithPrefNext(getActivity(), preference.getKey());
					return true;
				}
			});

			findPreference("pref_detailconf").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					finishWithPrefNext(getActivity(), preference.getKey());
					return true;
				}
			});


			// パスコード設定画面へ
			findPreference("pref_configpasscodelock").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					finishWithPrefNext(getActivity(), preference.getKey());
					return true;
				}
			});


			// Cancel also goes through finishWithPrefNext, so it stores "pref_cancel" rather than
			// clearing pref_next.
			findPreference("pref_cancel").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					finishWithPrefNext(getActivity(), preference.getKey());
					return true;
				}
			});


			// The help, status, terms and version entries each open a fixed address through
			// openUrl, so they need a working Custom Tabs or browser app.
			findPreference("pref_helpandsupport").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					openUrl("https://m.mailservice.example/smphone.app.help.php");
					return true;
				}
			});


			findPreference("pref_systemstatus").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					openUrl("https://status.appvendor.example/?site=MailNow");
					return true;
				}
			});


			findPreference("pref_rule").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					openUrl("https://appvendor.example/rule.php");
					return true;
				}
			});


			// This entry both shows the version summary built above and opens a page when tapped.
			findPreference("pref_versioninfo").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					openUrl("https://appvendor.example/");
					return true;
				}
			});

		}


	}


    @Override
    public boolean onCreateOptionsMenu (Menu menuitem) {

        // Keeps a reference to the menu in the static field before inflating R.menu.prefmenu.
        // Returning true makes the menu visible.
        menu = menuitem;

        getMenuInflater().inflate(R.menu.prefmenu, menuitem);

        return true;
    }


    /**
     * オプションメニューのアイテムが選択された時のイベントハンドラ
     */
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // No item is handled here; every selection goes to the default Activity handling.
        return super.onOptionsItemSelected(item);
    }


}
