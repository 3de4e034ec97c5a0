/*
 * Starts or stops the speed test from one button, using the host's testRunning flag. Stopping
 * clears the flag, cancels pending requests and shows the stopped state. Starting sets the flag
 * and resets the gauge and labels. It also builds a phase updater and a result updater, works out
 * the connection state and the selected server, and then runs SpeedTestTask on a new daemon
 * thread. Progress and results come back to the views only through the two updaters.
 */
package ru.wellenor.vpn.ui;

import android.view.View;
import android.widget.TextView;

import kotlin.concurrent.ThreadsKt;
import kotlin.jvm.internal.Intrinsics;
import ru.wellenor.vpn.AndroidServer;
import ru.wellenor.vpn.MainActivity;
import ru.wellenor.vpn.VpnController;
import ru.wellenor.vpn.SpeedTestTask;
import ru.wellenor.vpn.service.UwUVpnService;

public final class SpeedTestClickListener implements View.OnClickListener {
    public final SpeedGaugeView gauge;
    public final TextView tvPing;
    public final TextView tvPhase;
    public final TextView tvDown;
    public final TextView tvUp;
    public final TextView tvJitter;
    public final SubscriptionScreen subscriptionScreen;
    /**
     * Its label changes between the start and stop texts to match testRunning.
     */
    public final TextView btnStart;

    public SpeedTestClickListener(SubscriptionScreen subscriptionScreen, TextView btnStart, TextView tvPhase, SpeedGaugeView gauge, TextView tvPing, TextView tvDown, TextView tvUp, TextView tvJitter) {
        this.subscriptionScreen = subscriptionScreen;
        this.btnStart = btnStart;
        this.tvPhase = tvPhase;
        this.gauge = gauge;
        this.tvPing = tvPing;
        this.tvDown = tvDown;
        this.tvUp = tvUp;
        this.tvJitter = tvJitter;
    }

    @Override
    public final void onClick(View view) {
        SubscriptionScreen subscriptionScreen = this.subscriptionScreen;
        Intrinsics.checkNotNullParameter(subscriptionScreen, "this$0");
        TextView textView = this.btnStart;
        Intrinsics.checkNotNullParameter(textView, "$btnStart");
        TextView textView2 = this.tvPhase;
        Intrinsics.checkNotNullParameter(textView2, "$tvPhase");
        SpeedGaugeView speedGaugeView = this.gauge;
        Intrinsics.checkNotNullParameter(speedGaugeView, "$gauge");
        TextView textView3 = this.tvPing;
        Intrinsics.checkNotNullParameter(textView3, "$tvPing");
        TextView textView4 = this.tvDown;
        Intrinsics.checkNotNullParameter(textView4, "$tvDown");
        TextView textView5 = this.tvUp;
        Intrinsics.checkNotNullParameter(textView5, "$tvUp");
        TextView textView6 = this.tvJitter;
        Intrinsics.checkNotNullParameter(textView6, "$tvJitter");
        HomeScreenController homeScreenController = subscriptionScreen.host;
        // A click while a test is running lands here: it stops the test instead of starting
        // another one.
        if (homeScreenController.testRunning) {
            homeScreenController.testRunning = false;
            VpnController vpnController = homeScreenController.vpnController;
            vpnController.getClass();
            vpnController.activity.cancelPendingRequests();
            textView.setText("Запустить тест");
            textView2.setText("Остановлено");
            textView2.setTextColor(-7035976);
            return;
        }
        homeScreenController.testRunning = true;
        textView.setText("Остановить тест");
        textView2.setText("Замер задержки...");
        textView2.setTextColor(-13058568);
        speedGaugeView.setValue(0.0f, true);
        textView3.setText("...");
        textView4.setText("...");
        textView5.setText("...");
        textView6.setText("Джиттер: ...");
        SpeedTestPhaseUpdater speedTestPhaseUpdater = new SpeedTestPhaseUpdater(textView2, speedGaugeView, textView3, textView6, textView4, textView5);
        // The result updater gets the button and the screen as well as the value views, so the
        // run's end can update both.
        SpeedTestResultUpdater speedTestResultUpdater = new SpeedTestResultUpdater(subscriptionScreen, textView, textView2, speedGaugeView, textView4, textView5, textView3, textView6);
        VpnController vpnController = homeScreenController.vpnController;
        vpnController.getClass();
        MainActivity mainActivity = vpnController.activity;
        // Each run takes a fresh number from speedTestGeneration. It is passed to the task and also goes
        // into the thread name.
        int generation = mainActivity.speedTestGeneration.incrementAndGet();
        // speedTestRunning is set before the thread starts.
        mainActivity.speedTestRunning.set(true);
        // getOrNull returns null when selectedIndex is out of range, for example -1 or an empty
        // list. In that case both csqtt and cheburnet below are false.
        AndroidServer androidServer = (AndroidServer) kotlin.collections.CollectionsKt.getOrNull(mainActivity.servers, mainActivity.selectedIndex);
        boolean vpnActive = mainActivity.vpnActive;
        UwUVpnService.Companion.getClass();
        // Counts as connected if either the activity's own flag or the service's static running
        // flag is set.
        boolean connected = vpnActive || UwUVpnService.isServiceRunning;
        // Both server-type flags need a connection as well as a selected server, so they are false
        // whenever connected is false.
        boolean csqtt = connected && androidServer != null && androidServer.isCsqtt();
        boolean cheburnet = connected && androidServer != null && androidServer.isCheburnet();
        // The arguments are start now, daemon, the default class loader and the default priority
        // (-1). The thread is named with the generation number, so run 3 is named UwU-HostSpeed-3.
        ThreadsKt.thread(true, true, null, "UwU-HostSpeed-" + generation, -1, new SpeedTestTask(cheburnet, mainActivity, generation, connected, csqtt, speedTestPhaseUpdater, speedTestResultUpdater));
    }
}
