/*
 * Either shows the new-version dialog on the activity or runs a probe through UwUVpnService,
 * depending on the mode set by whichever constructor was used. Both constructors put their
 * arguments into the same six generic fields, and each mode's method casts them back to the types
 * that its constructor stored. For mode 0, runMain returns early if the activity is going away, an
 * update is already downloading, or the dialog held in errorDialog is showing. Otherwise it
 * registers a new dialog as errorDialog, builds its views in code, shows it and sets its window
 * width. The dialog's buttons pass control to separate click handlers for install, skip and later.
 */
package ru.wellenor.vpn;

import android.app.Dialog;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.Serializable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import ru.wellenor.vpn.service.UwUVpnService;
import ru.wellenor.vpn.ui.UiFactory;

/**
 * {@link Runnable} с двумя режимами:
 *
 * <ul>
 *   <li>режим 0 — показывает диалог о доступной новой версии (если загрузка обновления
 *       уже идёт — только уведомление);</li>
 *   <li>режим 1 — вызывает {@code UwUVpnService.runProbe} с захваченными аргументами.</li>
 * </ul>
 */
public final class UpdateDialogRunnable implements Runnable {
    public final int mode;
    /**
     * Mode 0 stores the MainActivity here and mode 1 stores the AtomicBoolean.
     */
    public final Object target;
    /**
     * Mode 0 stores the download URL here and mode 1 stores the service.
     */
    public final Object first;
    public final String version;
    /**
     * Mode 0 stores the version code here and mode 1 stores the timeout in milliseconds.
     */
    public final int code;
    public final Object notes;
    /**
     * Typed Serializable so that it can hold either the mode 0 SHA-256 string or the mode 1
     * AtomicInteger of failures.
     */
    public final Serializable url;

    /**
     * Constructor for mode 1, which only stores the probe arguments for runUwu to pass on
     * unchanged.
     */
    public UpdateDialogRunnable(AtomicBoolean alive, UwUVpnService service,
                         String endpoint, int timeoutMs, CountDownLatch latch,
                         AtomicInteger failures) {
        mode = 1;
        target = alive;
        first = service;
        version = endpoint;
        code = timeoutMs;
        notes = latch;
        url = failures;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0:
                runMain();
                return;
            default:
                runUwu();
                return;
        }
    }

    private void runMain() {
        MainActivity a = (MainActivity) target;
        String versionName = version;
        int versionCode = code;
        // These casts hold only for instances built by the mode 0 constructor.
        String downloadUrl = (String) first;
        String changelog = (String) notes;
        String sha256 = (String) url;

        // Nothing is built or shown for an activity that is finishing or destroyed.
        if (a.isFinishing()) return;
        if (a.isDestroyed()) return;

        if (a.isFinishing()) return;
        if (a.isDestroyed()) return;
        // If a download is already running or an APK is already pending, the user gets a status
        // message instead of a second update dialog.
        if (a.updateInProgress) {
            MainActivity.showStatus(a, "Загрузка обновления уже выполняется...", true);
            return;
        }
        if (a.pendingApk != null) {
            MainActivity.showStatus(a, "Загрузка обновления уже выполняется...", true);
            return;
        }
        // When errorDialog is set but not showing, the code goes on and replaces it with the new
        // dialog.
        if (a.errorDialog != null) {
            Dialog dialog = a.errorDialog;
            if (dialog.isShowing()) return;
        }
        TrackedDialog trackedDialog = new TrackedDialog(a);
        // The dialog is stored before it is shown, and its listener in mode 3 clears errorDialog
        // on dismiss only while it still points at this dialog.
        a.errorDialog = trackedDialog;
        Dialog dialog2 = trackedDialog;
        dialog2.setOnDismissListener(new DialogDismissListener(3, dialog2, a));
        Dialog dialog3 = trackedDialog;
        // The title bar must be dropped before setContentView.
        dialog3.requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = dialog3.getWindow();
        if (window != null) {
            // With a transparent window background, the rounded drawable of the container forms
            // the visible outline.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        Resources resources = a.getResources();
        // Converts dp to pixels and truncates, so 20 dp at density 2.75 gives 55 px.
        int padPx = (int) (20 * resources.getDisplayMetrics().density);
        ViewGroup container = (ViewGroup) new LinearLayout(a);
        ((LinearLayout) container).setOrientation(1);
        container.setBackground(UiFactory.roundRect(a, -15723742, 587202559, 22.0f, 1.0f));
        container.setPadding(padPx, padPx, padPx, padPx);
        ViewGroup headerRow = (ViewGroup) new LinearLayout(a);
        ((LinearLayout) headerRow).setOrientation(0);
        ((LinearLayout) headerRow).setGravity(16);
        Resources ru = headerRow.getResources();
        headerRow.setPadding(0, 0, 0, (int) (10 * ru.getDisplayMetrics().density));
        TextView headerLabel = new TextView(a);
        headerLabel.setText("Доступна новая версия");
        headerLabel.setTextColor(-1);
        headerLabel.setTextSize(17.0f);
        Typeface defaultTypeface = Typeface.DEFAULT_BOLD;
        headerLabel.setTypeface(defaultTypeface);
        // A width of 0 with weight 1 lets the label take all the space the badge leaves, so the
        // badge ends up at the end of the row.
        LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(0, -2, 1.0f);
        headerLabel.setLayoutParams(labelParams);
        headerRow.addView(headerLabel);
        // A version of "2.0" is shown as "v2.0".
        String prefixedVersion = "v".concat(versionName);
        View updateBadge = UiFactory.makeLabel(
                a, prefixedVersion, -13315175, 571521409, 1161089945, 10.5f, 8.0f, 3.0f
        );
        headerRow.addView(updateBadge);
        container.addView(headerRow);
        TextView currentLabel = new TextView(a);
        currentLabel.setText("Установлена v1.0.108");
        currentLabel.setTextColor(-7035976);
        currentLabel.setTextSize(12.0f);
        Resources currentRes = currentLabel.getResources();
        currentLabel.setPadding(0, 0, 0, (int) (12 * currentRes.getDisplayMetrics().density));
        container.addView(currentLabel);
        // Экранированные переводы строк превращаются в настоящие, края обрезаются
        String cleanedNotes = kotlin.text.StringsKt.replace(changelog, "\\n", "\n", false);
        // Trimming happens after the escaped newlines are replaced, so notes made only of escaped
        // newlines end up empty and get the default text.
        cleanedNotes = kotlin.text.StringsKt.trim(cleanedNotes).toString();
        LinearLayout notesContainer = new LinearLayout(a);
        notesContainer.setOrientation(1);
        Drawable notesBg = UiFactory.roundRect(a, -16118763, 318767103, 14.0f, 1.0f);
        notesContainer.setBackground(notesBg);
        Resources notesRes = notesContainer.getResources();
        int notesPad = (int) (12 * notesRes.getDisplayMetrics().density);
        notesContainer.setPadding(notesPad, notesPad, notesPad, notesPad);
        LinearLayout.LayoutParams notesParams = new LinearLayout.LayoutParams(-1, -2);
        Resources notesMarginRes = notesContainer.getResources();
        notesParams.bottomMargin = (int) (14 * notesMarginRes.getDisplayMetrics().density);
        notesContainer.setLayoutParams(notesParams);
        TextView notesTitle = new TextView(a);
        notesTitle.setText("Что нового");
        notesTitle.setTextColor(-4160260);
        notesTitle.setTextSize(11.5f);
        notesTitle.setTypeface(defaultTypeface);
        Resources notesTitlePadRes = notesTitle.getResources();
        notesTitle.setPadding(0, 0, 0, (int) (4 * notesTitlePadRes.getDisplayMetrics().density));
        notesContainer.addView(notesTitle);
        TextView notesBody = new TextView(a);
        // Whitespace-only or empty notes are shown as a fixed line about stability instead of an
        // empty block.
        boolean notesEmpty = cleanedNotes.length() == 0;
        String notesDisplay = notesEmpty
                ? "Улучшения стабильности и быстродействия"
                : cleanedNotes;
        notesBody.setText(notesDisplay);
        notesBody.setTextColor(-1906448);
        notesBody.setTextSize(12.0f);
        // Spacing is 1.28 times the normal line height, with no extra fixed amount.
        notesBody.setLineSpacing(0.0f, 1.28f);
        notesContainer.addView(notesBody);
        container.addView(notesContainer);
        TextView updateBtn = new TextView(a);
        updateBtn.setText("Обновить сейчас");
        updateBtn.setGravity(17);
        updateBtn.setBackground(UiFactory.makeButtonSelector(a, 12.0f));
        updateBtn.setTextColor(-1);
        updateBtn.setTextSize(13.5f);
        updateBtn.setTypeface(defaultTypeface);
        Resources btnHeightRes = updateBtn.getResources();
        int btnHeight = (int) (44 * btnHeightRes.getDisplayMetrics().density);
        Resources btnMarginRes = updateBtn.getResources();
        // This bottom margin separates the install button from the skip and later row below it.
        int btnMargin = (int) (8 * btnMarginRes.getDisplayMetrics().density);
        LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams(-1, btnHeight);
        btnParams.setMargins(0, 0, 0, btnMargin);
        updateBtn.setLayoutParams(btnParams);
        // The install handler receives the dialog, the activity, the URL, the version name and the
        // SHA-256 value, and the download is left to it.
        updateBtn.setOnClickListener(new UpdateInstallClick(trackedDialog, a, downloadUrl, versionName, sha256));
        container.addView(updateBtn);
        LinearLayout buttonRow = new LinearLayout(a);
        buttonRow.setOrientation(0);
        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(-1, -2);
        buttonRow.setLayoutParams(rowParams);
        TextView skipBtn = new TextView(a);
        skipBtn.setText("Пропустить");
        skipBtn.setGravity(17);
        Drawable skipBg = UiFactory.defaultOutlinedBox(a, 10.0f);
        skipBtn.setBackground(skipBg);
        skipBtn.setTextColor(-7035976);
        skipBtn.setTextSize(12.0f);
        skipBtn.setTypeface(defaultTypeface);
        Resources skipHeightRes = skipBtn.getResources();
        int skipHeight = (int) (38 * skipHeightRes.getDisplayMetrics().density);
        // Skip and later both have zero width and weight 1, so they share the row equally, and the
        // 6 dp end margin on skip leaves a gap between them.
        LinearLayout.LayoutParams skipParams = new LinearLayout.LayoutParams(0, skipHeight, 1.0f);
        Resources skipMarginRes = skipBtn.getResources();
        skipParams.setMarginEnd((int) (6 * skipMarginRes.getDisplayMetrics().density));
        skipBtn.setLayoutParams(skipParams);
        // Skipping is bound to the version code passed to the constructor.
        ButtonActionClick skipDismiss = new ButtonActionClick(versionCode, 0, trackedDialog, a);
        skipBtn.setOnClickListener(skipDismiss);
        buttonRow.addView(skipBtn);
        TextView laterBtn = new TextView(a);
        laterBtn.setText("Позже");
        laterBtn.setGravity(17);
        Drawable laterBg = UiFactory.defaultOutlinedBox(a, 10.0f);
        laterBtn.setBackground(laterBg);
        laterBtn.setTextColor(-1906448);
        laterBtn.setTextSize(12.0f);
        laterBtn.setTypeface(defaultTypeface);
        Resources laterHeightRes = laterBtn.getResources();
        int laterHeight = (int) (38 * laterHeightRes.getDisplayMetrics().density);
        LinearLayout.LayoutParams laterParams = new LinearLayout.LayoutParams(0, laterHeight, 1.0f);
        laterBtn.setLayoutParams(laterParams);
        // Unlike skip, this handler gets no version code, only the dialog and the activity.
        SubscriptionResetClick laterDismiss = new SubscriptionResetClick(1, trackedDialog, a);
        laterBtn.setOnClickListener(laterDismiss);
        buttonRow.addView(laterBtn);
        container.addView(buttonRow);
        ScrollView scroll = new ScrollView(a);
        // The content fills the viewport even when it is shorter than the scroll view.
        scroll.setFillViewport(true);
        // The overscroll effect shows only when the content is long enough to scroll.
        scroll.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
        View scrollChild = container;
        scroll.addView(scrollChild);
        Dialog dialogForContent = trackedDialog;
        // The view is set after requestWindowFeature, as that call requires.
        dialogForContent.setContentView((View) scroll);
        Dialog dialogForShow = trackedDialog;
        dialogForShow.show();
        Window dialogWindow = dialogForShow.getWindow();
        if (dialogWindow != null) {
            Resources dispRes = a.getResources();
            DisplayMetrics dispMetrics = dispRes.getDisplayMetrics();
            int w = dispMetrics.widthPixels;
            // The layout is set after show and uses 90 percent of the screen width, so a 1080 px
            // screen gives 972 px, while the height wraps the content.
            int targetWidth = (int) ((double) w * 0.9);
            dialogWindow.setLayout(targetWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    private void runUwu() {
        // Casts the fields back to the types that the mode 1 constructor stored.
        UwUVpnService.runProbe(
                (AtomicBoolean) target, (UwUVpnService) first,
                version, code,
                (CountDownLatch) notes, (AtomicInteger) url
        );
    }

    /**
     * Constructor for mode 0, which the dialog path in runMain relies on; url holds the SHA-256
     * string.
     */
    public UpdateDialogRunnable(MainActivity activity, String versionName, int versionCode, String downloadUrl, String changelog, String sha256) {
        mode = 0;
        target = activity;
        version = versionName;
        code = versionCode;
        first = downloadUrl;
        notes = changelog;
        url = sha256;
    }
}
