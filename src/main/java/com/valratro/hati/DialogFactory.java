package com.valratro.hati;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.Html;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.TextView;

final class DialogFactory {

    static AlertDialog createAboutDialog(final Context context) {
        // The app name is substituted into the title format string, so the title follows whatever
        // name the resources hold.
        final String title = context.getString(R.string.about_dialog_title, context.getString(R.string.app_name));
        // The same themed context is used for both inflation and the Builder, so the content views
        // and the dialog frame share the AboutDialog style.
        final Context themedContext = new ContextThemeWrapper(context, R.style.AboutDialog);
        final View root = View.inflate(themedContext, R.layout.about_dialog, null);

        final TextView versionText = (TextView) root.findViewById(R.id.app_version);
        if (versionText != null) {
            // Html.fromHtml renders any markup in the format string; if the package lookup fails,
            // the version part is an empty string.
            versionText.setText(Html.fromHtml(context.getString(R.string.about_dialog_app_version, getAppVersion(context))));
        }

        final TextView developerText = (TextView) root.findViewById(R.id.app_developer);
        if (developerText != null) {
            developerText.setText(Html.fromHtml(context.getString(R.string.about_dialog_developed_by, "<b>Alex Sample</b>")));
            developerText.setVisibility(View.VISIBLE);
        }

        final TextView buildText = (TextView) root.findViewById(R.id.build_version);
        if (buildText != null) {
            buildText.setText(context.getString(R.string.about_dialog_build_version, "4.6.2/336"));
        }

        final TextView copyrightText = (TextView) root.findViewById(R.id.copyright);
        if (copyrightText != null) {
            copyrightText.setText(context.getString(R.string.about_dialog_copyright, "2016"));
        }

        // The separator is forced visible while the container, logo and banner below are hidden,
        // whatever visibility the layout gives them.
        final View andromoSeparator = root.findViewById(R.id.about_separator);
        if (andromoSeparator != null) {
            andromoSeparator.setVisibility(View.VISIBLE);
        }

        final View andromoContainer = root.findViewById(R.id.about_andromo);
        if (andromoContainer != null) {
            andromoContainer.setVisibility(View.GONE);
        }

        final View andromoIcon = root.findViewById(R.id.andromo_logo);
        if (andromoIcon != null) {
            andromoIcon.setVisibility(View.GONE);
        }

        final View andromoBanner = root.findViewById(R.id.andromo_banner);
        if (andromoBanner != null) {
            andromoBanner.setVisibility(View.GONE);
        }

        final TextView customText = (TextView) root.findViewById(R.id.custom_text);
        if (customText != null) {
            customText.setVisibility(View.GONE);
        }

        // Analytics is started on every build of this dialog, and the analytics notice view is
        // still kept hidden.
        Analytics.start();
        final View analyticsNotice = root.findViewById(R.id.analytics_notice);
        if (analyticsNotice != null) {
            analyticsNotice.setVisibility(View.GONE);
        }

        // Passing a null listener to the positive button still dismisses the dialog when it is
        // tapped.
        return new AlertDialog.Builder(themedContext)
                .setTitle(title)
                .setView(root)
                .setPositiveButton(android.R.string.ok, null)
                .setIcon(R.drawable.ic_launcher_icon)
                .create();
    }

    /**
     * Reads versionName from this app's own PackageInfo; on NameNotFoundException it returns the
     * empty default instead of throwing.
     */
    private static String getAppVersion(final Context context) {
        String versionName = "";
        try {
            final PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            versionName = packageInfo.versionName;
        } catch (final PackageManager.NameNotFoundException ignored) {
        }
        return versionName;
    }
}
