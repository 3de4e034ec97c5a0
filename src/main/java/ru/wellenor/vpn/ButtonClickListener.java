package ru.wellenor.vpn;

import android.content.DialogInterface;

/**
 * Обработчик кнопки диалога: импортирует подписку по ссылке-кандидату,
 * режим выбирает обратный вызов после импорта.
 */
public final class ButtonClickListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final String candidate;
    public final int mode;

    public ButtonClickListener(MainActivity activity, String candidate, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.candidate = candidate;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        MainActivity a = activity;
        String c = candidate;
        // Every mode imports the same candidate with true; only the callback after the import
        // differs.
        switch (mode) {
            case 0:
                a.fetchSubscription(c, true, new SubscriptionImportCallback(a, c));
                break;
            case 1:
                a.fetchSubscription(c, true, new ImportResultCallback(a, c));
                break;
            default:
                // subUrl is read at click time, before fetchSubscription runs, and that earlier
                // value goes to the callback.
                String prevUrl = a.subUrl;
                a.fetchSubscription(c, true, new CsqttNodeImportCallback(a, prevUrl));
                break;
        }
    }
}
