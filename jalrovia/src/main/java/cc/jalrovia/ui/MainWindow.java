/*
 * Builds the launcher's main window and runs everything the player does there: choose an offline
 * or premium login (typed name, device code, or hover-to-show QR scan), pick one of the profile's
 * "main" server lines, and start the game through Pipeline. Every network or disk step runs in a
 * SwingWorker, and its done() or invokeLater brings the result back to the event thread, which is
 * why the flags read on both sides are volatile. The busy and loggingIn flags together decide
 * whether the launch button is enabled, and launch() checks them again. The constructor's order
 * matters: it sizes the latency array, builds the widgets, starts line probing, and only then
 * applies the startup manifest and schedules polling for notices and launcher updates.
 */
package cc.jalrovia.ui;

import cc.jalrovia.auth.Account;
import cc.jalrovia.auth.AccountStore;
import cc.jalrovia.auth.MicrosoftAuth;
import cc.jalrovia.auth.QrLogin;
import cc.jalrovia.boot.Meta;
import cc.jalrovia.boot.SingleInstance;
import cc.jalrovia.diag.CrashReporter;
import cc.jalrovia.diag.JoinPrecheck;
import cc.jalrovia.diag.LineProbe;
import cc.jalrovia.diag.SvcPing;
import cc.jalrovia.game.Pipeline;
import cc.jalrovia.net.Downloader;
import cc.jalrovia.profile.Profile;
import cc.jalrovia.profile.Profiles;
import cc.jalrovia.remote.Manifest;
import cc.jalrovia.remote.Notice;
import cc.jalrovia.update.Relaunch;
import cc.jalrovia.update.Updater;
import cc.jalrovia.util.Log;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.net.URI;
import java.nio.file.Path;
import java.util.UUID;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.border.EmptyBorder;

/** 主窗口:布局 + 启动流水线。所有长任务走 SwingWorker。 */
public final class MainWindow extends JFrame {
    /**
     * Supplies the profile (texts, feature switches, server groups), the data paths, the startup
     * manifest and the prepare/launch steps used by launch().
     */
    private final Pipeline pipeline;
    /**
     * Remembered accounts: store.last() seeds the name field at startup, and the microsoft entries
     * provide refresh tokens for silent login.
     */
    private final AccountStore store;

    private final Ui.RoundField nameField = new Ui.RoundField(16);
    /**
     * Stays null when only the offline mode exists, so every use of it checks for null first.
     */
    private Ui.Segmented loginMode;                 // 「登录账号」区的分段
    /**
     * Position i holds the mode string for segment i; index 0 is always "offline", which
     * backToOfflineSegment relies on.
     */
    private final java.util.List<String> modes = new java.util.ArrayList<>(); // 与分段索引一一对应
    private final JLabel msStatus = Ui.label(" ", 12, false, Ui.MUTED);
    private final JLabel switchAccountLink = Ui.link("更换账户", this::switchMicrosoftAccount);
    /**
     * Holds "offline" or "microsoft". launch() reads it to choose the account type, and setBusy
     * reads it to decide whether the name field may be edited.
     */
    private volatile String currentMode = "offline";
    private final Ui.PrimaryButton launchBtn = new Ui.PrimaryButton("启动游戏");
    private final Ui.Banner banner = new Ui.Banner();
    /**
     * Parallel to main and lat: pill i shows line i, so renderPills walks all three with the same
     * index.
     */
    private final java.util.List<Ui.Pill> linePills = new java.util.ArrayList<>();
    /** 状态行「● 有新版本」:更新的常驻入口,弹窗里选了以后再说也能点回来 */
    private final JLabel updateLink = Ui.link("● 有新版本", this::showUpdate);
    /**
     * Created in afterUi before the first applyManifest call; applyManifest returns early while it
     * is still null.
     */
    private cc.jalrovia.remote.LocalState state;
    private volatile Manifest.Launcher pendingUpdate;  // 清单里发现的新版本,等玩家确认
    /**
     * Makes sure the update dialog opens by itself only once per session; after that the player
     * opens it from updateLink.
     */
    private boolean promptedUpdate;
    private boolean updateDownloaded;          // 已下载新版,后续清单别把入口文案改回去
    private boolean updating;                  // 新版下载中

    private final JLabel svcLabel = Ui.label("语音探测中…", 12, true, Ui.MUTED);
    private final JLabel progressTitle = Ui.label(" ", 13, true, Ui.INK);
    private final JLabel progressCount = Ui.label(" ", 12, false, Ui.MUTED);
    private final Ui.SlimProgress bar = new Ui.SlimProgress();
    private final JLabel hintLabel = Ui.label(" ", 12, false, Ui.MUTED);

    /**
     * Epoch milliseconds. showProgress leaves hintLabel alone until this moment has passed, so a
     * downloader note stays visible for its 8 seconds.
     */
    private volatile long noteUntil = 0;   // Downloader.onNote 写过提示后,截止此刻前别把 hint 盖回默认

    private volatile Account msAccount;    // 登录成功后才有
    private volatile Profile.Server chosen;
    /**
     * The profile's "main" server group, read once in the constructor; pills, latencies and the
     * auto-pick all index into it.
     */
    private final java.util.List<Profile.Server> main;
    /**
     * Median TCP connect time per line in milliseconds. Long.MAX_VALUE means not yet measured or
     * unreachable, and both selection and pill text treat that value as a timeout.
     */
    private final long[] lat;
    /**
     * probed becomes true once the latency pass finishes. manual becomes true after the player
     * clicks a pill, which stops the probe result from overriding that choice.
     */
    private volatile boolean probed, manual;

    /**
     * True from the moment launch() accepts a request until its worker's done() finishes;
     * restart-after-update also checks it.
     */
    private volatile boolean busy;               // 准备/下载/启动的串行锁
    private volatile boolean loggingIn;          // 正版认证中:禁止启动
    /**
     * Set by a premium QR scan so that the login path that finishes later calls launch() through
     * maybeLaunchAfterLogin.
     */
    private volatile boolean launchAfterLogin;   // 扫码已验明正版,登录完再自动进游戏
    private volatile QrLogin.Session qrSession;  // 悬停后才申请,过期前复用
    /**
     * Epoch milliseconds after which qrSession is not reused on hover; startQrSession sets it to
     * at least 30 seconds ahead.
     */
    private volatile long qrExpiresAtMs;
    /**
     * True while a QR session request is in flight, so repeated hovers don't start a second
     * request.
     */
    private volatile boolean qrFetching;
    /**
     * Set in watch() when the game process starts and cleared when it exits; showUpdate checks it
     * to decide whether to restart now.
     */
    private volatile boolean gameRunning;
    private Ui.QrDot qrDot;
    private QrPopup qrPopup;

    /**
     * The order matters: main and lat must exist before buildUi creates one pill per line,
     * probeAsync fills lat, and afterUi needs the finished widgets because applyManifest reads
     * nameField and updates updateLink.
     */
    public MainWindow(Pipeline pipeline, AccountStore store) {
        super("Maple&Friends 启动器 v" + Meta.VERSION);
        this.pipeline = pipeline;
        this.store = store;
        this.main = pipeline.profile.group("main");
        this.lat = new long[main.size()];
        // Every line starts out as "timeout", so a line that is never measured can never win the
        // fastest-line pick.
        java.util.Arrays.fill(lat, Long.MAX_VALUE);
        buildUi();
        probeAsync();
        afterUi();
    }

    /**
     * Lays out three stacked regions (header, two cards, footer) inside a BorderLayout root. At
     * the end it restores the last account and sets fixed window properties.
     */
    private void buildUi() {
        Profile profile = pipeline.profile;
        JPanel root = new JPanel(new BorderLayout(0, 10));
        root.setBackground(Ui.BG);
        root.setBorder(new EmptyBorder(18, 24, 12, 24));

        // ── header: logo + 标题 + banner ──
        JPanel header = new JPanel();
        header.setOpaque(false);
        header.setLayout(new BoxLayout(header, BoxLayout.Y_AXIS));
        JPanel headerRow = new JPanel(new BorderLayout(14, 0));
        headerRow.setOpaque(false);
        JPanel left = row(14);
        left.add(new Ui.Logo());
        JPanel titles = new JPanel(); titles.setOpaque(false);
        titles.setLayout(new BoxLayout(titles, BoxLayout.Y_AXIS));
        JLabel wordmark = new JLabel("Maple&Friends");
        wordmark.setFont(Ui.PIXEL.deriveFont(Font.PLAIN, 26f));
        wordmark.setForeground(Ui.INK);
        JLabel sub = Ui.label("枫叶和他的朋友们 · 启动器 v" + Meta.VERSION
                + " · 服务器 " + profile.gameVersion, 12, false, Ui.MUTED);
        titles.add(wordmark);
        titles.add(Box.createVerticalStrut(2));
        titles.add(sub);
        left.add(titles);
        headerRow.add(left, BorderLayout.WEST);
        JPanel bannerHolder = new JPanel(new GridBagLayout());
        bannerHolder.setOpaque(false);
        bannerHolder.add(banner);
        headerRow.add(bannerHolder, BorderLayout.EAST);
        header.add(full(headerRow));
        root.add(header, BorderLayout.NORTH);

        if (profile.notice != null && !profile.notice.isBlank()) banner.notice("📢 " + profile.notice);

        // ── body: 两卡片并排 ──
        JPanel body = new JPanel();
        body.setOpaque(false);
        body.setLayout(new BoxLayout(body, BoxLayout.Y_AXIS));

        JPanel cols = new JPanel(new GridLayout(1, 2, 14, 0));
        cols.setOpaque(false);

        // Premium login is offered only when the profile enables it and also supplies a client id,
        // because MicrosoftAuth is built from that id.
        boolean showMicrosoft = profile.msEnabled && profile.msClientId != null;
        // profile 开了扫码且配了地址才显示;系统属性 omcl.qr.base 也能打开
        boolean qrConfigured = (profile.qrEnabled && profile.qrBaseUrl != null)
                || System.getProperty("omcl.qr.base") != null;
        // Offline is always the first mode. Premium is added at index 1 only when it is available,
        // so modes and segLabels stay aligned.
        modes.add("offline");
        java.util.List<String> segLabels = new java.util.ArrayList<>(java.util.List.of("离线"));
        if (showMicrosoft) { modes.add("microsoft"); segLabels.add("正版"); }

        // —— 左:登录账号(单选段落 离线/正版)——
        // 只有一种登录方式时标题叫「游戏名字」,也不显示分段
        boolean multi = modes.size() > 1;
        Ui.Card loginColumn = new Ui.Card();
        loginColumn.setLayout(new BoxLayout(loginColumn, BoxLayout.Y_AXIS));
        JPanel top = new JPanel(new BorderLayout()); top.setOpaque(false);
        JPanel head = row(6);
        head.add(Ui.label(multi ? "登录账号"
                : profile.text("account.title", "游戏名字"), 14, true, Ui.BRAND_DK));
        // 有扫码入口时显示迷你二维码,否则显示问号说明
        String helpText = multi ? loginHelp(showMicrosoft)
                : "填小程序注册的用户名,进服后输入注册密码 /login,一周内免重复登录。";
        // The QR dot replaces the help icon, so helpText appears only when QR login is not
        // configured.
        if (qrConfigured) {
            // 和标题并排的迷你二维码,悬停出码
            qrDot = Ui.qr(this::qrHoverIn, this::qrHoverOut);
            head.add(qrDot);
        } else {
            head.add(Ui.help(helpText));
        }
        top.add(head, BorderLayout.WEST);
        // The selection listener is attached only here; with a single mode nothing ever calls
        // onLoginModeChanged from the UI.
        if (multi) {
            loginMode = new Ui.Segmented(segLabels.toArray(new String[0]));
            top.add(loginMode, BorderLayout.EAST);
            loginMode.onSelect(this::onLoginModeChanged);
        }
        loginColumn.add(tight(top));
        loginColumn.add(Box.createVerticalStrut(12));
        loginColumn.add(tight(nameField));
        loginColumn.add(Box.createVerticalStrut(8));
        JPanel statusRow = row(10);
        statusRow.add(msStatus);
        switchAccountLink.setVisible(false);
        statusRow.add(switchAccountLink);
        loginColumn.add(tight(statusRow));
        // Stays empty with a single mode, because there is no alternative mode to explain.
        msStatus.setText(multi ? "离线模式:填小程序用户名即可" : "");
        // 「更换账户」要等正版登录成功(showMsLoggedIn)才显示
        loginColumn.add(Box.createVerticalGlue());
        cols.add(loginColumn);

        // —— 右:主服(自动最快 + 手动切换)——
        Ui.Card serverColumn = new Ui.Card();
        serverColumn.setLayout(new BoxLayout(serverColumn, BoxLayout.Y_AXIS));
        JPanel stop = new JPanel(new BorderLayout()); stop.setOpaque(false);
        JPanel sHead = row(6);
        sHead.add(Ui.label(profile.text("server.title", "枫叶主服"), 14, true, Ui.BRAND_DK));
        sHead.add(Ui.help(profile.text("server.help", "自动选最快的线路,点线路可手动切换。\n掉线后不用退出游戏,多人游戏列表里每条线都能重进。\n起床战争在游戏里输 /bw 进入。")));
        stop.add(sHead, BorderLayout.WEST);
        stop.add(svcLabel, BorderLayout.EAST);
        serverColumn.add(tight(stop));
        serverColumn.add(Box.createVerticalStrut(12));

        Ui.WrapRow pillWrap = new Ui.WrapRow(8, 8);
        // Each pill captures its own index, and pick(index) later uses it to look up main, lat and
        // linePills together.
        for (int i = 0; i < main.size(); i++) {
            final int index = i;
            Ui.Pill pill = new Ui.Pill(main.get(i).line() + " 测速中…", Ui.OFF, Ui.MUTED, Ui.CARD, Ui.LINE);
            pill.onClick(() -> pick(index));
            linePills.add(pill);
            pillWrap.add(pill);
        }
        pillWrap.setAlignmentX(Component.LEFT_ALIGNMENT);
        serverColumn.add(pillWrap);
        serverColumn.add(Box.createVerticalGlue());
        cols.add(serverColumn);

        body.add(full(cols));
        body.add(Box.createVerticalGlue());
        root.add(body, BorderLayout.CENTER);

        // ── footer: 进度/提示 + 启动大按钮 ──
        JPanel footer = new JPanel();
        footer.setOpaque(false);
        footer.setLayout(new BoxLayout(footer, BoxLayout.Y_AXIS));

        JPanel launchRow = new JPanel(new BorderLayout(16, 0));
        launchRow.setOpaque(false);
        JPanel progressBlock = new JPanel();
        progressBlock.setOpaque(false);
        progressBlock.setLayout(new BoxLayout(progressBlock, BoxLayout.Y_AXIS));
        JPanel pTop = new JPanel(new BorderLayout()); pTop.setOpaque(false);
        pTop.add(progressTitle, BorderLayout.WEST);
        pTop.add(progressCount, BorderLayout.EAST);
        progressBlock.add(full(pTop));
        progressBlock.add(Box.createVerticalStrut(6));
        progressBlock.add(full(bar));
        progressBlock.add(Box.createVerticalStrut(4));
        progressBlock.add(left(hintLabel));
        launchRow.add(progressBlock, BorderLayout.CENTER);

        // Button and hint texts can be overridden per profile, with the literal as fallback;
        // launch() and setLoggingIn restore the same keys later.
        launchBtn.setText(profile.text("btn.launch", "启动游戏"));
        hintLabel.setText(profile.text("hint.ready", "一切就绪,点右边启动"));
        launchBtn.setPreferredSize(new Dimension(230, 56));
        // The only button-driven entry into launch(); login completion paths and QR scans also
        // call launch() directly.
        launchBtn.addActionListener(event -> launch());
        JPanel launchHolder = new JPanel(new GridBagLayout());
        launchHolder.setOpaque(false);
        launchHolder.add(launchBtn);
        launchRow.add(launchHolder, BorderLayout.EAST);
        footer.add(full(launchRow));
        footer.add(Box.createVerticalStrut(10));

        // —— 最底一条:左数据目录,右日志/目录 ——
        JPanel statusBar = new JPanel(new BorderLayout());
        statusBar.setOpaque(false);
        statusBar.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(1, 0, 0, 0, Ui.LINE), new EmptyBorder(8, 0, 0, 0)));
        statusBar.add(Ui.label("数据目录 ~/.omcl · 与其他启动器互不影响", 11, false, Ui.MUTED), BorderLayout.WEST);
        JPanel links = row(14);
        // Hidden until applyManifest finds a newer launcher version.
        updateLink.setVisible(false);   // 清单说有新版才亮
        links.add(updateLink);
        links.add(Ui.link("打开日志", () -> open(pipeline.paths.logs)));
        links.add(Ui.link("游戏目录", () -> open(pipeline.paths.minecraft)));
        statusBar.add(links, BorderLayout.EAST);
        footer.add(full(statusBar));
        root.add(footer, BorderLayout.SOUTH);

        // The progress widgets stay hidden until showProgress makes them visible during a launch;
        // launch()'s finally hides them again.
        progressTitle.setVisible(false);
        progressCount.setVisible(false);
        bar.setVisible(false);

        // 默认填上次的账户名;上次是正版且有刷新令牌才切回正版模式
        Account last = store.last();
        // Prefills whatever name was used last, offline or premium; toOffline later clears it if
        // that account was not offline.
        if (last != null) nameField.setText(last.name());
        // Restores premium mode only if a non-blank refresh token exists. Without one, the window
        // stays in offline mode instead of opening the device-code flow at startup.
        if (showMicrosoft && last != null && "microsoft".equals(last.type())
                && last.refreshToken() != null && !last.refreshToken().isBlank()) {
            // 曾登录过正版:默认选回去并静默刷新会话;刷不动就退回离线
            selectSegment("microsoft");
            currentMode = "microsoft";
            // popupOnFail=false: if the refresh fails, silentRefresh switches back to the offline
            // segment and posts a notice instead of opening a login dialog.
            silentRefresh(last, false);
        }
        // 崩溃报告带上玩家当前输入的名字,每次现读(玩家会改名)
        CrashReporter.nameSupplier(() -> nameField.getText().trim());

        setContentPane(root);
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        setSize(880, 520);
        setResizable(false);
        setLocationRelativeTo(null);
        // Pressing Enter anywhere in the window triggers launchBtn, and so launch().
        getRootPane().setDefaultButton(launchBtn);
    }

    /** 界面建好后:先处理启动时拿到的清单,再定时轮询。 */
    private void afterUi() {
        // Must be set before the applyManifest call below, because applyManifest does nothing
        // while state is null.
        state = new cc.jalrovia.remote.LocalState(pipeline.paths.root.resolve("state.json"));
        // 先用启动时已抓到的一份;之后按 omcl.poll.seconds(默认 60 秒,最少 2 秒)周期拉
        applyManifest(pipeline.manifest);
        int poll = 60;
        // The poll interval is at least 2 seconds. For example, omcl.poll.seconds=1 gives
        // max(2,1)=2, so 2000 ms; a value that doesn't parse leaves the 60-second default.
        try { poll = Math.max(2, Integer.parseInt(System.getProperty("omcl.poll.seconds", "60"))); } catch (NumberFormatException ignored) {}
        // A Swing Timer fires on the event thread; pollAsync then moves the actual fetch onto a
        // worker.
        javax.swing.Timer t = new javax.swing.Timer(poll * 1000, e -> pollAsync());
        t.setRepeats(true);
        t.start();
    }

    /** 后台拉一次清单,结果回到 UI 线程处理。 */
    private void pollAsync() {
        // Fetches and parses off the event thread and hands the result to applyManifest in done()
        // on the event thread. If get() throws, the poll is skipped silently until the next tick.
        new javax.swing.SwingWorker<Manifest, Void>() {
            protected Manifest doInBackground() {
                // 6 秒超时;解析不了就是 null,applyManifest 直接忽略,等下一轮
                return Manifest.parseOrNull(new cc.jalrovia.net.Remote(pipeline.paths.cache).fetch(Profiles.manifestUrl(), 6).body());
            }
            protected void done() { try { applyManifest(get()); } catch (Exception ignored) {} }
        }.execute();
    }

    /** 处理一份清单:弹出没看过的公告(一次一条),有新版本就亮入口;null 直接忽略。 */
    private void applyManifest(Manifest manifest) {
        // The name is read once, so every notice in this pass is targeted and acknowledged with
        // the same name.
        if (manifest == null || state == null) return;
        String name = nameField.getText().trim();
        // 公告:只弹第一条该弹的;弹前就记成已读
        for (Notice notice : manifest.notices) {
            // Skips notices not aimed at this name or already handled in state. Only the first
            // remaining one is shown per manifest; the rest wait for later polls.
            if (!notice.reaches(name) || !state.shouldShow(notice)) continue;
            // Marked as seen before the dialog opens, so a failing dialog or a fast next poll
            // can't show the same notice twice.
            state.markSeen(notice.id);
            // 阅读回执
            cc.jalrovia.remote.Ack.send(ackEndpoint(), notice.id, name, currentUuid());
            // 下一拍再弹
            SwingUtilities.invokeLater(() -> {
                try { new NoticeDialog(this, notice).setVisible(true); }
                // 公告弹窗出错只记日志,不能拖垮启动器
                catch (Exception e) { Log.info("公告弹窗失败(忽略): " + e.getMessage()); }
            });
            // One notice per pass keeps dialogs from stacking up.
            break;
        }
        // Every manifest with a newer version refreshes pendingUpdate, so showUpdate always offers
        // the most recently announced launcher.
        if (Updater.hasUpdate(Meta.VERSION, manifest.launcher)) {
            pendingUpdate = manifest.launcher;
            // Once a download has finished, the link keeps its "downloaded" text instead of going
            // back to "new version".
            if (!updateDownloaded) updateLink.setText("● 有新版本 v" + manifest.launcher.version());
            updateLink.setVisible(true);  // 常驻入口
            // 只主动弹一次,之后靠入口点开
            if (!promptedUpdate) { promptedUpdate = true; SwingUtilities.invokeLater(this::showUpdate); }
        }
    }

    /** 新版下好后倒数 3 秒自动重启进新版。 */
    private void restartInto(java.nio.file.Path jar, String version) {
        // A one-element array lets the timer lambda count down. Starting at 3, the ticks show 2,
        // then 1, and the third tick reaches 0 and restarts, about 3 seconds after the first
        // banner.
        int[] left = {3};
        banner.notice("✅ v" + version + " 已下载,3 秒后自动重启…");
        // The listener is added after construction because it needs to reference t in order to
        // stop it.
        javax.swing.Timer t = new javax.swing.Timer(1000, null);   // EDT 上跑,不用跨线程
        t.addActionListener(e -> {
            if (--left[0] > 0) {
                banner.notice("✅ v" + version + " 已下载," + left[0] + " 秒后自动重启…");
                return;
            }
            t.stop();
            try {
                // Releases the single-instance hold on the data root before starting the new jar,
                // so the new process can take it; exit follows right away.
                SingleInstance.release(pipeline.paths.root);
                Relaunch.into(jar);
                System.exit(0);
            } catch (Exception ex) {
                Log.error("自动重启失败", ex);
                updateLink.setText("● v" + version + " 已下载,重开 OMCL 生效");
                banner.error("自动重启没成功,手动关掉 OMCL 再打开一次就是新版了");
            }
        });
        t.start();
    }

    /** 阅读回执地址,没配为空串。 */
    private String ackEndpoint() { return pipeline.profile.text("ack.endpoint", ""); }

    /** 离线 UUID 按 Minecraft 的规则现算:md5("OfflinePlayer:" + 名字);名字为空返回 null。 */
    private UUID currentUuid() {
        String name = nameField.getText().trim();
        return name.isEmpty() ? null : UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    /** 玩家确认后后台下载;空闲就自动重启,正在准备或游戏中就留到下次打开。 */
    private void showUpdate() {
        // Reads the volatile once so the dialog, the download and the texts all refer to the same
        // version even if a poll replaces pendingUpdate.
        Manifest.Launcher launcher = pendingUpdate;
        if (launcher == null || updating) return;   // 正在下载时再点入口不重复下载
        Log.info("更新: 提示新版本 " + launcher.version() + "(当前 " + Meta.VERSION + ")");
        // Declining returns without clearing pendingUpdate, so the status link can reopen this
        // dialog later.
        if (!UpdateDialog.confirm(this, Meta.VERSION, launcher)) { Log.info("更新: 用户选了下次再说"); return; }
        updateLink.setText("● 正在下载 v" + launcher.version() + "…");  // 下载期间常驻入口也显示进行中
        // Set before the worker starts and cleared first thing in done(), so clicking the link
        // again during the download does nothing.
        updating = true;
        new SwingWorker<java.nio.file.Path, Void>() {
            protected java.nio.file.Path doInBackground() throws Exception {
                return Updater.download(launcher, pipeline.paths.launcher);   // 后台下载,不卡界面
            }
            protected void done() {
                updating = false;
                try {
                    java.nio.file.Path jar = get();
                    updateDownloaded = true;
                    // Restarting now would kill a launch in progress or a running game, so the new
                    // jar is left for the next manual start.
                    if (busy || gameRunning) {
                        // 正在准备或游戏中不重启,下次打开就是新版
                        updateLink.setText("● v" + launcher.version() + " 已下载,下次打开生效");
                        banner.notice("✅ 新版本已下载完成,这次玩完关掉 OMCL,下次打开就是新版了");
                    } else {
                        updateLink.setText("● v" + launcher.version() + " 已下载,正在重启…");
                        restartInto(jar, launcher.version());
                    }
                } catch (Exception ex) {
                    // On failure, the link returns to "new version" so the player can retry from
                    // it.
                    updateLink.setText("● 有新版本 v" + launcher.version());
                    CrashReporter.report("update", ex, null);
                    banner.error("更新下载失败,稍后再试:" + ex.getMessage());
                }
            }
        }.execute();
    }

    private void probeAsync() {
        new SwingWorker<Void, Void>() {
            protected Void doInBackground() {
                // Each line gets a median of 3 TCP samples. Lines are probed one after another on
                // a single worker, so the total time grows with the number of lines.
                for (int i = 0; i < main.size(); i++) lat[i] = LineProbe.tcpMedianMs(main.get(i).host(), main.get(i).port(), 3);
                return null;
            }
            protected void done() {
                probed = true;
                // A pill clicked during probing sets manual, and that choice is kept instead of
                // the fastest line.
                if (!manual && !main.isEmpty()) {
                    // Picks the smallest measured latency and skips timeouts. For example, lat
                    // {120, MAX, 80} selects index 2; if every entry is MAX, idx stays -1 and
                    // chosen becomes null.
                    int idx = -1;
                    for (int i = 0; i < main.size(); i++) {
                        if (lat[i] == Long.MAX_VALUE) continue;
                        if (idx < 0 || lat[i] < lat[idx]) idx = i;
                    }
                    chosen = (idx < 0) ? null : main.get(idx);
                }
                renderPills();
                // With no reachable line, there is nothing for the voice probe to target, so the
                // status reads offline and the banner invites a manual pick.
                if (chosen == null) {
                    svcLabel.setText("离线");
                    svcLabel.setForeground(Ui.ERR);
                    banner.error(main.size() + " 条线路都连不上,可以点线路手动指定后再试");
                } else {
                    svcProbeAsync(chosen);   // 只探选中的线路
                }
            }
        }.execute();
    }

    private void pick(int idx) {
        // Out-of-range indexes are ignored, and so are clicks while the launch button is disabled
        // (busy or logging in), so the target can't change under a running launch.
        if (idx >= main.size() || !launchBtn.isEnabled()) return;  // 准备中/登录中不换路
        manual = true;
        chosen = main.get(idx);
        renderPills();
        // A line that timed out can still be chosen manually; the banner warns about it instead of
        // refusing.
        if (probed && lat[idx] == Long.MAX_VALUE) banner.notice("⚠️ 这条线路刚才测速不通,仍然可以点启动试试");
        else restoreNotice();
        svcProbeAsync(chosen);
    }

    /** 探测选中线路的语音服务端口。 */
    private void svcProbeAsync(Profile.Server target) {
        // Resets the label right away so an old result isn't shown for the new line.
        svcLabel.setText("语音探测中…");
        svcLabel.setForeground(Ui.MUTED);
        new SwingWorker<SvcPing.State, Void>() {
            protected SvcPing.State doInBackground() { return SvcPing.probe(target.host(), target.svcPort()); }
            protected void done() {
                // Reference comparison with chosen: if the player switched lines while this probe
                // ran, its result is dropped.
                if (chosen != target) return;   // 结果回来时已换线路,旧结果丢掉
                SvcPing.State state = null;
                try { state = get(); } catch (Exception ignored) {}
                // A failed get() leaves state null, which shows up as "not detected", the same as
                // any non-OK result.
                boolean ok = state == SvcPing.State.OK;
                svcLabel.setText(ok ? "● 语音就绪" : "● 语音未探测到");
                svcLabel.setForeground(ok ? Ui.OK : Ui.WARN);
            }
        }.execute();
    }

    private void renderPills() {
        // Stops at the shorter of the two lists, although buildUi makes them the same length.
        for (int i = 0; i < linePills.size() && i < main.size(); i++) {
            // Identity comparison works because chosen always holds an element taken from main.
            boolean isChosen = chosen == main.get(i);
            linePills.get(i).update(pillText(main.get(i).line(), lat[i], isChosen), dot(lat[i]),
                    isChosen ? Ui.BRAND : Ui.MUTED,
                    isChosen ? Ui.BRAND_TINT : Ui.CARD,
                    isChosen ? Ui.BRAND_TINT_LINE : Ui.LINE);
        }
    }

    private void restoreNotice() {     // 切路时把横幅恢复成公告,别让「无法连接」一直挂着
        // Shows the profile notice again or clears the banner, so an old error doesn't stay up
        // after the situation changes.
        String notice = pipeline.profile.notice;
        if (notice != null && !notice.isBlank()) banner.notice("📢 " + notice);
        else banner.clear();
    }

    /**
     * Before probing finishes, every pill says "measuring". After that, for example line "A" with
     * 42 ms that is chosen gives "A 42ms · 已选", and an unreachable line gives "A 超时".
     */
    private String pillText(String line, long ms, boolean isChosen) {
        String core;
        if (!probed) core = line + " 测速中…";
        else if (ms == Long.MAX_VALUE) core = line + " 超时";
        else core = line + " " + ms + "ms";
        return isChosen ? core + " · 已选" : core;
    }

    private java.awt.Color dot(long ms) {
        // Green only for a measured, reachable line; unprobed or timed-out lines get the off
        // color.
        if (!probed || ms == Long.MAX_VALUE) return Ui.OFF;
        return Ui.OK;
    }

    // ── 登录段落 ──

    private static String loginHelp(boolean showMicrosoft) {
        // The premium sentence is added only when that mode is offered.
        StringBuilder sb = new StringBuilder(
                "离线:填小程序注册的用户名,进服后 /login 输密码,一周内免重复登录。");
        if (showMicrosoft) sb.append("\n正版:用你自己的微软/Minecraft 账号登录,不需要小程序密码。");
        return sb.toString();
    }

    private void onLoginModeChanged(int index) {
        // An index outside modes falls back to offline.
        String mode = index >= 0 && index < modes.size() ? modes.get(index) : "offline";
        if ("microsoft".equals(mode)) enterMicrosoft();
        else toOffline();
    }

    /** 切到离线:名字框可编辑,填回上次的离线名字。 */
    private void toOffline() {
        // The name field is editable only when no launch is running; setBusy applies the same rule
        // when busy changes.
        currentMode = "offline";
        switchAccountLink.setVisible(false);
        nameField.setEnabled(!busy);
        Account last = store.last();
        // A premium name from last time is not reused as an offline name; the field is cleared
        // instead.
        nameField.setText(last != null && "offline".equals(last.type()) ? last.name() : "");
        msStatus.setForeground(Ui.MUTED);
        msStatus.setText("离线模式:填小程序用户名即可");
        restoreNotice();
    }

    /** 切到正版:已登录直接显示状态;有刷新令牌先静默恢复,否则走设备码登录。 */
    private void enterMicrosoft() {
        // Checks in order: an existing session is reused (and a pending QR launch continues);
        // otherwise a stored refresh token is tried; otherwise the full device-code login runs.
        currentMode = "microsoft";
        if (msAccount != null) { showMsLoggedIn(); maybeLaunchAfterLogin(); return; }
        Account saved = storedMicrosoft();
        if (saved != null && saved.refreshToken() != null && !saved.refreshToken().isBlank()) {
            silentRefresh(saved, true);    // popupOnFail:恢复不了就走设备码登录
            return;
        }
        microsoftLogin();
    }

    private Account storedMicrosoft() {
        // Returns the first microsoft entry in store order, or null.
        for (Account a : store.accounts) if ("microsoft".equals(a.type())) return a;
        return null;
    }

    /** 已登录:名字框显示档案名并锁住,露出「更换账户」,状态变绿。 */
    private void showMsLoggedIn() {
        // The premium profile name replaces whatever was typed, and locking the field keeps the
        // launched name equal to the signed-in account.
        nameField.setText(msAccount.name());
        nameField.setEnabled(false);
        msStatus.setForeground(Ui.OK);
        msStatus.setText("✅ 已登录正版:" + msAccount.name());
        switchAccountLink.setVisible(true);
        restoreNotice();
    }

    /** 用存的刷新令牌静默恢复会话。popupOnFail=true 失败转设备码登录,false 失败退回离线。 */
    private void silentRefresh(Account saved, boolean popupOnFail) {
        // Locks the name field and the launch button (through setLoggingIn) until done() decides
        // the outcome.
        nameField.setEnabled(false);
        setLoggingIn(true, "正在恢复登录…");
        msStatus.setForeground(Ui.BRAND);
        msStatus.setText("正在恢复上次的正版登录…");
        new SwingWorker<Account, Void>() {
            protected Account doInBackground() throws Exception {
                MicrosoftAuth auth = new MicrosoftAuth(pipeline.profile.msClientId);
                // The refresh returns a two-element array whose entries are passed in order to
                // minecraftAccount to build the premium Account.
                String[] mc = auth.refresh(saved.refreshToken());
                return auth.minecraftAccount(mc[0], mc[1]);
            }
            protected void done() {
                setLoggingIn(false, null);
                // If the player left premium mode while the refresh ran, the result is dropped,
                // and nothing is stored or launched.
                if (!"microsoft".equals(currentMode)) return;   // 刷完这会儿玩家切走了,别把人弹回去
                try {
                    msAccount = get();
                    // The refreshed account is remembered right away, so the next start can
                    // refresh silently again.
                    store.remember(msAccount);
                    showMsLoggedIn();
                    maybeLaunchAfterLogin();
                } catch (Exception e) {
                    Log.info("静默刷新失败(" + (popupOnFail ? "转登录" : "退回离线") + "): " + rootMessage(e));
                    if (popupOnFail) microsoftLogin();
                    else {
                        backToOfflineSegment();
                        banner.notice("上次的正版登录已过期,需要请重新点「正版」登录");
                    }
                }
            }
        }.execute();
    }

    /** 换账户:删掉存的正版账户,重新登录。 */
    private void switchMicrosoftAccount() {
        // Clears the session and every stored microsoft account before a new login, so a failed
        // new login can't fall back to the old account.
        msAccount = null;
        store.accounts.removeIf(a -> "microsoft".equals(a.type()));
        store.save();
        switchAccountLink.setVisible(false);
        microsoftLogin();
    }

    /** 正版登录失败/取消:切回离线段。 */
    private void backToOfflineSegment() {
        // Clears a pending QR launch so a later login doesn't start the game unexpectedly.
        launchAfterLogin = false;
        // Index 0 is always offline. onLoginModeChanged(0) is called directly so the offline state
        // is applied even though the segment is changed through setSelectedQuietly.
        if (loginMode != null) loginMode.setSelectedQuietly(0);
        onLoginModeChanged(0);
    }

    private void selectSegment(String mode) {
        // Does nothing if that mode is not offered or no segmented control exists.
        int idx = modes.indexOf(mode);
        if (loginMode != null && idx >= 0) loginMode.setSelectedQuietly(idx);
    }

    // ── 扫码登录:悬停才请求 ──
    /** 悬停 250ms 后才展开请求;未过期的码直接复用。 */
    private void qrHoverIn() {
        // The popup is created lazily on the first hover and reused afterwards.
        if (qrPopup == null) qrPopup = new QrPopup(qrDot);
        qrPopup.show();
        // 已有未过期码 → 秒出
        if (qrSession != null && System.currentTimeMillis() < qrExpiresAtMs) {
            // An unexpired session shows its stored image immediately, with no request.
            qrPopup.setCode(qrSession.image());
            qrPopup.setStatus("打开微信「扫一扫」", Ui.MUTED);
            return;
        }
        // While a request is running, the popup only shows the loading text; startQrSession fills
        // in the code when the session arrives.
        if (qrFetching) { qrPopup.loading("正在获取二维码…"); return; }   // 正在申请:只显示加载状态
        qrPopup.loading("正在获取二维码…");
        // The request starts only if, 250 ms later, the popup is still showing, no session exists
        // and nothing is being fetched, so a quick pass of the mouse costs no request.
        javax.swing.Timer t = new javax.swing.Timer(250, e -> {
            if (qrPopup != null && qrPopup.showing() && qrSession == null && !qrFetching) startQrSession();
        });
        t.setRepeats(false);
        t.start();
    }

    /** 移开就收起弹层;会话留着,再悬停可复用。 */
    private void qrHoverOut() { if (qrPopup != null) qrPopup.hide(); }

    /** 申请二维码,显示后在同一后台线程等待扫码结果。 */
    private void startQrSession() {
        // Clearing qrSession before the request means hovers during the fetch never show an old
        // code.
        qrFetching = true;
        qrSession = null;
        if (qrPopup != null) qrPopup.loading("正在获取二维码…");
        var qr = new cc.jalrovia.auth.QrLogin(pipeline.profile.qrBaseUrl);
        // One worker both creates the session and blocks waiting for the scan; status strings
        // reach the popup through publish/process.
        new SwingWorker<cc.jalrovia.auth.QrLogin.Result, String>() {
            protected cc.jalrovia.auth.QrLogin.Result doInBackground() throws Exception {
                var session = qr.newSession();
                // The image is pushed to the event thread right after the session exists, because
                // doInBackground won't return until the scan finishes or fails.
                SwingUtilities.invokeLater(() -> {
                    qrFetching = false;
                    qrSession = session;
                    // Expiry is at least 30 seconds: expiresSec 10 gives max(30,10)*1000 = 30000
                    // ms from now.
                    qrExpiresAtMs = System.currentTimeMillis() + Math.max(30, session.expiresSec()) * 1000L;
                    if (qrPopup != null && qrPopup.showing()) {
                        qrPopup.setCode(session.image());
                        qrPopup.setStatus("打开微信「扫一扫」", Ui.MUTED);
                    }
                });
                // Each status string from await goes through publish, and process shows only the
                // latest one.
                return qr.await(session, s -> publish(s));
            }
            protected void process(java.util.List<String> chunks) {
                if (qrPopup != null && !chunks.isEmpty())
                    qrPopup.setStatus(chunks.get(chunks.size() - 1), Ui.BRAND);
            }
            protected void done() {
                // Reset here as well, in case newSession threw before the invokeLater above could
                // clear it.
                qrFetching = false;
                try {
                    var r = get();
                    qrHoverOut();   // 扫码成功立刻收起弹层
                    qrSession = null;
                    onQrConfirmed(r);
                } catch (Exception e) {   // 超时/失败:记日志,弹层开着就显示原因
                    Log.info("扫码登录未完成: " + rootMessage(e));
                    // A failed or expired code is discarded, so the next hover requests a new one.
                    qrSession = null;   // 丢掉这张码,下次悬停重新申请
                    if (qrPopup != null && qrPopup.showing()) qrPopup.setStatus(rootMessage(e), Ui.ERR);
                }
            }
        }.execute();
    }

    /** 扫码确认:正版号转微软登录,登录完自动启动;离线号直接用扫出的名字启动。 */
    private void onQrConfirmed(cc.jalrovia.auth.QrLogin.Result result) {
        // The scanned id fills the locked name field, and the offline path's launch() validates it
        // with the usual name pattern.
        nameField.setText(result.mcId());
        nameField.setEnabled(false);
        // Premium result: the microsoft login path ends in maybeLaunchAfterLogin, or, for a
        // device-code login, in its own launch() call.
        if (result.premium()) {
            msStatus.setForeground(Ui.BRAND);
            msStatus.setText("扫码认出正版账号 " + result.mcId() + ",正在登录微软账号…");
            launchAfterLogin = true;
            selectSegment("microsoft");
            enterMicrosoft();   // 登录完成后由 maybeLaunchAfterLogin 启动
            return;
        }
        // Offline result: any premium session is dropped so launch() uses an offline account with
        // the scanned name.
        currentMode = "offline";
        msAccount = null;
        selectSegment("offline");
        // Remembered before launching so the next start prefills this name.
        store.remember(Account.offline(result.mcId()));
        msStatus.setForeground(Ui.OK);
        msStatus.setText("✅ 已扫码登录:" + result.mcId() + "(离线号),正在进入游戏…");
        launch();
    }

    private void maybeLaunchAfterLogin() {
        // The flag is cleared before launching, so only one launch comes from a single QR
        // confirmation.
        if (!launchAfterLogin) return;
        launchAfterLogin = false;
        launch();
    }

    // ── 启动流水线 ──

    /** 设备码登录(后台线程;登录中锁住启动按钮防重复触发)。 */
    private void microsoftLogin() {
        // Locks the name field and marks logging in, so launch() refuses with a reason until
        // done() runs.
        nameField.setEnabled(false);
        setLoggingIn(true, "正在登录正版…");
        msStatus.setForeground(Ui.BRAND);
        msStatus.setText("正在准备正版登录…");
        // One-element holder: the dialog is created on the event thread from inside
        // doInBackground, and done() needs it to dispose it.
        final CodeDialog[] dialog = new CodeDialog[1];
        new SwingWorker<Account, String>() {
            protected Account doInBackground() throws Exception {
                MicrosoftAuth auth = new MicrosoftAuth(pipeline.profile.msClientId);
                MicrosoftAuth.DeviceCode dc = auth.requestDeviceCode();
                publish("代码已复制,在网页里粘贴:" + dc.userCode());
                // Failing to open the browser is ignored because the dialog also shows the code
                // and the URL.
                try { Desktop.getDesktop().browse(URI.create(dc.verificationUri())); } catch (Exception ignored) {}
                SwingUtilities.invokeLater(() -> {
                    // The dialog's cancel action calls cancel(true) on this worker, which makes
                    // done() take the isCancelled branch back to offline.
                    dialog[0] = new CodeDialog(MainWindow.this, dc.userCode(), dc.verificationUri(),
                            () -> cancel(true));
                    dialog[0].setVisible(true);
                });
                // Blocks until the web authorization completes; each poll note only refreshes the
                // "waiting" status.
                String[] tokens = auth.pollToken(dc, note -> publish("等待网页授权…"));
                return auth.minecraftAccount(tokens[0], tokens[1]);
            }
            protected void process(java.util.List<String> chunks) {
                msStatus.setForeground(Ui.BRAND);
                msStatus.setText(chunks.get(chunks.size() - 1));
            }
            protected void done() {
                // The dialog is disposed first on every path: success, failure or cancel.
                if (dialog[0] != null) dialog[0].dispose();
                setLoggingIn(false, null);
                // A cancelled worker has no result to get(), so done() goes back to the offline
                // segment right away.
                if (isCancelled()) {          // 点叉/取消:切回离线段
                    backToOfflineSegment();
                    return;
                }
                try {
                    msAccount = get();
                    store.remember(msAccount);
                    showMsLoggedIn();
                    msStatus.setText("✅ 已登录正版:" + msAccount.name() + ",正在进入游戏…");
                    // A device-code login launches directly, so a pending QR flag is cleared to
                    // avoid a second launch from maybeLaunchAfterLogin.
                    launchAfterLogin = false;    // 这里直接启动,清掉待启动标记
                    launch();
                } catch (Exception e) {
                    Log.error("正版登录失败", e);
                    CrashReporter.report(cc.jalrovia.util.UserIssue.is(e) ? "userissue" : "login", e, null);
                    // 先切回离线(它会把横幅恢复成公告),再挂出失败原因
                    backToOfflineSegment();
                    banner.error("正版登录失败:" + rootMessage(e) + ",已切回离线");
                }
            }
        }.execute();
    }

    private static String rootMessage(Throwable throwable) {
        Throwable root = throwable;
        while (root.getCause() != null && root.getCause() != root) root = root.getCause();
        // Follows getCause down to the innermost cause and stops on a self-cause. If that cause
        // has no useful message, its simple class name is returned, for example
        // "SocketTimeoutException".
        String msg = root.getMessage();
        return msg == null || msg.isBlank() ? root.getClass().getSimpleName() : msg;
    }

    /** 检查登录状态、名字和线路后,后台预检、准备文件并启动游戏。 */
    private void launch() {
        // A login that ends while a launch runs (QR scan, premium sign-in) starts no second one.
        if (busy) { banner.error("正在启动游戏,等这次启动完成再试"); return; }
        // The busy check just above refuses a second launch first; then the login state, the name
        // and the line are validated in that order before any work starts.
        String name = nameField.getText().trim();
        // Premium only when the mode is microsoft and a session exists; launchBlockedReason
        // rejects microsoft mode without a session.
        boolean asMicrosoft = "microsoft".equals(currentMode) && msAccount != null;
        String blocked = launchBlockedReason(loggingIn, currentMode, msAccount != null);
        if (blocked != null) { banner.error(blocked); return; }
        // Offline names must be 3 to 16 letters, digits or underscores: "Steve_01" passes, while
        // "ab" or a name with a space is rejected.
        if (!asMicrosoft && (name.isEmpty() || !name.matches("[A-Za-z0-9_]{3,16}"))) {
            banner.error("名字要 3-16 位字母/数字/下划线,和小程序注册的一致");
            return;
        }
        // The count comes from a new group("main") lookup at this point, not from main.
        if (chosen == null) {
            banner.error(pipeline.profile.group("main").size() + " 条线路都连不上,请检查网络后重试");
            return;
        }

        // From here until done()'s finally, the button and the name field are locked through
        // setBusy.
        setBusy(true);
        launchBtn.setText(pipeline.profile.text("btn.preparing", "正在准备…"));
        new SwingWorker<Process, Object[]>() {     // chunk = {title, counts(nullable)}
            protected Process doInBackground() throws Exception {
                // Captured before the worker starts so the background steps don't read the name
                // field.
                Account account = asMicrosoft ? msAccount : Account.offline(name);
                // 先问服务器这个名字能不能进;被拒就不准备也不启动
                publish(new Object[]{pipeline.profile.text("status.precheck", "正在检查登录名…"), null});
                JoinPrecheck.Result verdict = JoinPrecheck.check(
                        chosen.host(), chosen.port(), account.name());
                // A rejection throws the private PrecheckRejected type, so done() can tell it
                // apart from real launch failures; nothing is downloaded or remembered in that
                // case.
                if (verdict.blocked()) throw new PrecheckRejected(verdict.reason());
                store.remember(account);
                // 下载过程中的提示写到 hint;在 finally 里注销
                Downloader.onNote(note -> SwingUtilities.invokeLater(() -> {
                    // Each downloader note holds the hint for 8 seconds against the default text
                    // written by showProgress.
                    noteUntil = System.currentTimeMillis() + 8000;
                    hintLabel.setText(note);
                }));
                // Progress callbacks are published as {title, counts} pairs; counts may be null.
                pipeline.prepare((title, counts) -> publish(new Object[]{title, counts}));
                // Returns the started game process; done() starts watching it.
                return pipeline.launch(pipeline.command(account, chosen));
            }
            protected void process(java.util.List<Object[]> chunks) {
                // Progress updates can arrive faster than the event thread handles them, so only
                // the newest chunk in a batch is shown.
                Object[] last = chunks.get(chunks.size() - 1);
                showProgress((String) last[0], (int[]) last[1]);
            }
            protected void done() {
                try {
                    Process game = get();
                    showProgress(pipeline.profile.text("status.started", "游戏已启动"), null);
                    watch(game);
                    // Minimizes the launcher once the game is up; watch() restores it after an
                    // early crash.
                    MainWindow.this.setState(Frame.ICONIFIED);   // 游戏起来后最小化启动器
                } catch (Exception e) {
                    // get() wraps worker exceptions in ExecutionException, so the cause is
                    // unwrapped before checking for a precheck rejection.
                    Throwable cause = (e instanceof java.util.concurrent.ExecutionException ee && ee.getCause() != null)
                            ? ee.getCause() : e;
                    // A rejection gets its own dialog and is not logged as an error or sent as a
                    // crash report.
                    if (cause instanceof PrecheckRejected rejected) {
                        showPrecheckRejected(rejected.getMessage());
                        return;
                    }
                    Log.error("启动失败", e);
                    CrashReporter.report("launch", e, null);
                    banner.error("启动失败: " + e.getMessage());
                } finally {
                    // Runs on success, failure and rejection alike: it unregisters the note hook
                    // and restores the idle button, progress and hint state.
                    Downloader.onNote(null);
                    setBusy(false);
                    launchBtn.setText(pipeline.profile.text("btn.launch", "启动游戏"));
                    progressTitle.setVisible(false);
                    progressCount.setVisible(false);
                    bar.setVisible(false);
                    hintLabel.setText(pipeline.profile.text("hint.ready", "一切就绪,点右边启动"));
                }
            }
        }.execute();
    }

    /** 服务器预检拒绝了这个名字,和其他启动失败分开处理。 */
    private static final class PrecheckRejected extends Exception {
        /**
         * Carries the server's reason as the exception message for showPrecheckRejected.
         */
        PrecheckRejected(String reason) { super(reason); }
    }

    /** 弹窗显示预检拒绝的原因,横幅只放第一行。 */
    private void showPrecheckRejected(String reason) {
        // Newlines are flattened to "/" for the single-line log entry; the dialog shows the full
        // text.
        String detail = precheckText(reason);
        Log.info("预检拦下启动: " + detail.replace('\n', '/'));
        JOptionPane.showMessageDialog(this, precheckPane(detail, nameField.getFont()),
                "进不去服务器", JOptionPane.WARNING_MESSAGE);
        // The banner gets only the text before the first newline; split with limit 2 returns the
        // whole string when there is no newline.
        banner.error(detail.split("\n", 2)[0]);   // 横幅只放一行
    }

    /** 原因为空时给默认文案。 */
    static String precheckText(String reason) {
        // A null or blank reason is replaced with a fixed explanation, so the dialog is never
        // empty.
        return (reason != null && !reason.isBlank()) ? reason
                : "服务端拒绝了这个名字,但没有给出原因。";
    }

    /** 只读、自动换行的原因文本,太高时滚动。 */
    static JComponent precheckPane(String text, java.awt.Font font) {
        javax.swing.JTextArea area = new javax.swing.JTextArea(text);
        area.setEditable(false);
        area.setOpaque(false);
        area.setLineWrap(true);
        area.setWrapStyleWord(true);
        area.setFont(font.deriveFont(13f));
        area.setBorder(new EmptyBorder(4, 4, 4, 4));
        // The column count fixes the preferred width; precheckSize then derives the wrapped height
        // from that width.
        area.setColumns(PRECHECK_COLS);   // 列数定宽度
        JScrollPane scroll = new JScrollPane(area);
        scroll.setBorder(null);
        // The scroll pane's preferred size caps the dialog height, so long reasons scroll instead
        // of making the dialog grow.
        scroll.setPreferredSize(precheckSize(area));
        return scroll;
    }

    /** 原因文本的列数 */
    private static final int PRECHECK_COLS = 34;

    /** 弹窗内容最高 420px,超出就滚动 */
    private static final int PRECHECK_MAX_H = 420;

    /** 按列宽算出换行后的高度,封顶 PRECHECK_MAX_H。 */
    static Dimension precheckSize(javax.swing.JTextArea area) {
        int w = area.getPreferredSize().width;
        // Giving the area its real width first makes the next getPreferredSize report the height
        // after line wrapping.
        area.setSize(w, Short.MAX_VALUE);   // 先定宽度,首选高度才按换行算
        int h = area.getPreferredSize().height;
        // Adds 8 px of slack and caps the result: a wrapped height of 500 gives min(420, 508) =
        // 420.
        return new Dimension(w, Math.min(PRECHECK_MAX_H, h + 8));
    }

    /** 显示进度标题、计数和进度条。 */
    private void showProgress(String title, int[] counts) {
        // The count and the bar value change only when counts has a positive total; a call with
        // null counts keeps the previous count.
        progressTitle.setVisible(true);
        bar.setVisible(true);
        progressTitle.setText(title);
        // 下载提示显示期间(8 秒内)别用默认文案盖掉
        if (System.currentTimeMillis() > noteUntil)
            hintLabel.setText(pipeline.profile.text("hint.preparing", "首次启动需要下载游戏文件,之后启动只要几秒钟"));
        // For example, counts {12, 40} shows "12 / 40" and sets the bar to 12 of 40; a total of 0
        // leaves the count hidden or unchanged.
        if (counts != null && counts[1] > 0) {
            progressCount.setVisible(true);
            progressCount.setText(counts[0] + " / " + counts[1]);
            bar.set(counts[0], counts[1]);
        }
        // Visibility changes alter the layout, so the container is laid out again.
        revalidate();
    }

    /** 游戏 15 秒内非正常退出:上报日志尾部,恢复窗口并提示原因。 */
    private void watch(Process game) {
        // Start time for the 15-second early-crash window.
        long startedAt = System.currentTimeMillis();
        gameRunning = true;
        // onExit completes on another thread, so the UI changes below go through invokeLater.
        game.onExit().thenAccept(exited -> {
            gameRunning = false;
            // Only a non-zero exit within 15 seconds of launch counts as a crash: exit 1 after 5
            // seconds is reported, while exit 0, or exit 1 after 20 seconds, is not.
            if (exited.exitValue() != 0 && System.currentTimeMillis() - startedAt < 15_000) {
                // The log tail is read on the exit thread, off the event thread, and used both in
                // the report and in the crash explanation.
                String tail = lastGameLogTail();
                CrashReporter.report("gamecrash", null, tail);
                SwingUtilities.invokeLater(() -> {
                    setState(Frame.NORMAL);   // 把最小化的启动器恢复出来
                    banner.error(Pipeline.explainCrash(tail));
                });
            }
        });
    }

    /** 最新 game-* 日志的最后 40 行;读不到返回空串。 */
    private String lastGameLogTail() {
        // The stream from Files.list is closed by try-with-resources.
        try (var files = java.nio.file.Files.list(pipeline.paths.logs)) {
            // Picks the "game-" file whose name sorts last as a string; any listing or read error
            // returns "".
            java.nio.file.Path newest = files.filter(p -> p.getFileName().toString().startsWith("game-"))
                    .max(java.util.Comparator.comparing(p -> p.getFileName().toString())).orElse(null);
            if (newest == null) return "";
            java.util.List<String> lines = java.nio.file.Files.readAllLines(newest);
            // The last 40 lines: a 100-line log gives subList(60, 100), and a 10-line log is
            // returned whole.
            return String.join("\n", lines.subList(Math.max(0, lines.size() - 40), lines.size()));
        } catch (Exception e) { return ""; }
    }

    private void open(Path dir) {
        // Open failures are only logged; the window keeps running.
        try { Desktop.getDesktop().open(dir.toFile()); } catch (Exception e) { Log.error("open " + dir, e); }
    }

    private void setBusy(boolean value) {
        busy = value;
        // The button needs both flags false, and setLoggingIn applies the same rule, so neither
        // setter can re-enable it while the other flag is still set.
        launchBtn.setEnabled(!value && !loggingIn);
        // The name field unlocks only when not busy and in offline mode; premium mode keeps the
        // signed-in name locked.
        nameField.setEnabled(!value && "offline".equals(currentMode)); // 忙或非离线模式都锁名字
    }

    /** 登录中、或选了正版却还没登录好时不许启动,返回原因;可以启动返回 null。 */
    static String launchBlockedReason(boolean loggingIn, String mode, boolean msLoggedIn) {
        // Checked in order: an active login blocks first, then premium mode without a session;
        // null means launching is allowed.
        if (loggingIn) return "正在登录,等登录完成再点启动";
        if ("microsoft".equals(mode) && !msLoggedIn)
            return "正版账号还在登录中,等状态变成「已登录正版」再点启动";
        return null;
    }

    /** 登录进行时按钮显示进度文字并禁用,让玩家看见还在做事。 */
    private void setLoggingIn(boolean value, String text) {
        loggingIn = value;
        // While logging in the button shows the given text; afterwards it returns to the profile's
        // launch label.
        launchBtn.setText(value ? text : pipeline.profile.text("btn.launch", "启动游戏"));
        launchBtn.setEnabled(!busy && !loggingIn);
    }

    // ── layout helpers ──
    /** 透明的左对齐 FlowLayout 行。 */
    private static JPanel row(int gap) { JPanel p = new JPanel(new FlowLayout(FlowLayout.LEFT, gap, 0)); p.setOpaque(false); return p; }
    /**
     * Left alignment keeps BoxLayout columns lined up at the left edge.
     */
    private static JComponent left(JComponent c) { c.setAlignmentX(Component.LEFT_ALIGNMENT); return c; }
    /** 左对齐;最大高度锁成首选高度,宽度可拉满。 */
    private static JComponent tight(JComponent c) {
        // The maximum height is locked to the preferred height so BoxLayout can't stretch the row
        // vertically, and the glue below takes any extra space.
        c.setAlignmentX(Component.LEFT_ALIGNMENT);
        // The preferred height is read at the moment of the call, so later content changes don't
        // update this limit.
        c.setMaximumSize(new Dimension(Integer.MAX_VALUE, c.getPreferredSize().height)); // 不抢垂直空间,多出的给 glue
        return c;
    }
    /** 满宽行:左对齐,宽度拉满;首选高度为 0 时最大高度给 200,否则保留原最大高度。 */
    private static JComponent full(JComponent c) {
        // Width may grow to fill the column, but the height limit normally stays as the
        // component's own maximum.
        c.setAlignmentX(Component.LEFT_ALIGNMENT);
        // Only a component that reports a preferred height of 0 gets a fixed 200 px maximum
        // height.
        c.setMaximumSize(new Dimension(Integer.MAX_VALUE, c.getPreferredSize().height==0?200:c.getMaximumSize().height));
        return c;
    }

    /** 从任意线程在横幅显示一条公告。 */
    public void notice(String text) { javax.swing.SwingUtilities.invokeLater(() -> banner.notice(text)); }

    /** 离屏渲染窗口内容到 PNG,不显示窗口。渲染前先布局整棵组件树(离屏时组件没有尺寸)。 */
    public void renderTo(java.nio.file.Path target) throws Exception {
        // Uses the same 880x520 size that buildUi gives the window, so the image matches the
        // on-screen layout.
        int w = 880, h = 520;
        Container pane = getContentPane();
        pane.setSize(w, h);
        layoutAll(pane);
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(w, h, java.awt.image.BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = img.createGraphics();
        pane.paint(g);
        g.dispose();
        javax.imageio.ImageIO.write(img, "png", target.toFile());
    }

    /** 递归布局整棵组件树。 */
    private static void layoutAll(Container c) {
        // Lays out each container before its children, so every child already has its size when
        // its own layout runs; without this pass an undisplayed pane would paint with zero-sized
        // components.
        c.doLayout();
        // Recursion visits only Container children, and every Swing component is one.
        for (Component ch : c.getComponents()) if (ch instanceof Container cc) layoutAll(cc);
    }
}
