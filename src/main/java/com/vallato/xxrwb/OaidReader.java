/*
 * Collects an advertising identifier (OAID) or legacy telephony identifiers and delivers each
 * outcome through a caller-supplied callback on the main thread. Each read first checks the
 * caller's opt-in, and for legacy reads the phone-state permission, and then claims the shared
 * busy flag, so only one read of any kind is in progress at a time. Blocking lookups run on a
 * one-thread executor, while a main-thread timeout races the worker's result. A per-read
 * AtomicBoolean lets only the first of these finish the read, clear busy, and reach the callback.
 * OAID reads go through Preparation, which builds adapters on the worker and hands them to an
 * OaidFlow whose result also sets diagnosticTrace, while revoke and close cut short pending OAID
 * work.
 */
package com.vallato.xxrwb;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;

import com.github.gzuliyujiang.oaid.DeviceBrands;
import com.github.gzuliyujiang.oaid.IGetter;
import com.github.gzuliyujiang.oaid.IOAID;
import com.github.gzuliyujiang.oaid.impl.OAIDFactory;
import com.huawei.hms.ads.identifier.AdvertisingIdClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

/** Reads OAID and legacy device identifiers on a single worker thread. */
@SuppressWarnings("deprecation")
final class OaidReader {

  /**
   * Holds the application context taken in the constructor, so the reader does not pin whatever
   * shorter-lived context it was built with.
   */
  private final Context context;

  /**
   * Completions, timeouts and the OAID flow's timers are all posted here, so the per-read
   * completed checks and the busy, preparing and activeFlow updates they make run one at a time on
   * the main thread.
   */
  private final Handler main = new Handler(Looper.getMainLooper());

  /**
   * One thread with a one-slot queue allows one running task plus one waiting, and a further
   * execute throws RejectedExecutionException, which every read turns into a completion rather
   * than a crash.
   */
  private final ExecutorService worker =
      new ThreadPoolExecutor(
          1,
          1,
          30L,
          TimeUnit.SECONDS,
          new ArrayBlockingQueue<>(1));

  /**
   * Shared by the OAID read and all legacy reads. It is claimed by compareAndSet at each entry
   * point and released by whichever completion path wins that read's completed flag.
   */
  private final AtomicBoolean busy = new AtomicBoolean();
  /**
   * The OAID discovery still in progress, kept so revoke can end it. It is set in readInternal and
   * cleared by Preparation.complete only when it still points to that instance.
   */
  private Preparation preparing;
  /**
   * The OaidFlow started by Preparation.complete, cleared when that flow's result is handled on
   * the main thread, and consulted by revoke and close.
   */
  private volatile OaidFlow activeFlow;
  /**
   * Once close sets this, it is never cleared: entry points refuse new reads and completion paths
   * drop their callbacks.
   */
  private volatile boolean closed;
  /**
   * Holds an initial text until an OaidFlow result replaces it with that flow's trace. It is
   * volatile so diagnosticTrace() may be called from any thread.
   */
  private volatile String diagnosticTrace = "尚未检测";

  /**
   * Receives the OAID outcome, with error null only when the flow reported no failure and access
   * is still allowed.
   */
  interface Result {
    void complete(String oaid, String source, String error, boolean noOaidSource);
  }

  OaidReader(Context context) {
    this.context = context.getApplicationContext();
  }

  /**
   * Runs an OAID read with the adapter order OAIDFactory gives when the Huawei-first flag is off.
   */
  void read(BooleanSupplier allowed, Result callback) {
    readInternal(allowed, callback, false);
  }

  /** Tries the Huawei identifier first on HONOR devices. */
  void readForTaojin(BooleanSupplier allowed, Result callback) {
    // The true flag reaches OAIDFactory.ofOaidCandidates and the Huawei adapter's supported and
    // read checks in Preparation.
    readInternal(allowed, callback, true);
  }

  String diagnosticTrace() {
    return diagnosticTrace;
  }

  private void readInternal(
      BooleanSupplier allowed, Result callback, boolean huaweiFirstOnHonor) {
    // The opt-in is checked before busy, so a denied call never claims the flag, and its callback
    // runs at once on the caller's thread.
    if (!allowed.getAsBoolean()) {
      callback.complete(null, "", OaidMessages.error(OaidFlow.Failure.DENIED, ""), false);
      return;
    }
    // A second read while one is running gets the busy message straight away and leaves the
    // running read untouched.
    if (closed || !busy.compareAndSet(false, true)) {
      callback.complete(null, "", "设备检测正在进行，请稍后重试。", false);
      return;
    }
    // preparing is assigned before start so that revoke can reach a discovery that has not
    // finished yet.
    preparing = new Preparation(allowed, callback, huaweiFirstOnHonor);
    preparing.start();
  }

  private void finish(
      AtomicBoolean completed, Result callback, String oaid, String source, String error) {
    finish(completed, callback, oaid, source, error, false);
  }

  private void finish(
      AtomicBoolean completed,
      Result callback,
      String oaid,
      String source,
      String error,
      boolean noOaidSource) {
    main.post(
        () -> {
          String message = error;
          if (!completed.compareAndSet(false, true)) return;
          busy.set(false);
          if (closed) return;
          if (message == null && !DeviceValue.isUsableOaid(oaid)) {
            message = "未取得有效的广告标识，暂时无法领取此注册任务。";
          }
          callback.complete(message == null ? oaid : null, source, message, noOaidSource);
        });
  }

  void readLegacyImei(boolean allowedBySelection, LegacyResult callback) {
    // The permission is read here once to gate the call, and a refusal completes synchronously
    // without claiming busy.
    boolean phonePermission =
        context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE)
            == PackageManager.PERMISSION_GRANTED;
    if (!DeviceValue.legacyImeiAllowed(Build.VERSION.SDK_INT, allowedBySelection, phonePermission)) {
      callback.complete(null, "未授权旧版安卓设备识别，无法领取此注册任务。");
      return;
    }
    if (closed || !busy.compareAndSet(false, true)) {
      callback.complete(null, "设备服务正在使用，请稍后重试。");
      return;
    }
    // Shared by the timeout and the worker task, so whichever posts first and wins it decides the
    // result and the other is ignored.
    AtomicBoolean completed = new AtomicBoolean();
    // The timeout stays posted after a normal finish and, when it fires, loses the compareAndSet
    // and does nothing.
    main.postDelayed(
        () -> finishLegacy(completed, callback, null, "读取设备标识超时，请稍后重试。"), 10_000);
    try {
      worker.execute(
          () -> {
            try {
              TelephonyManager manager =
                  (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
              // A missing TelephonyManager or an identifier DeviceValue.imeiMd5 turns into null
              // both lead to the unavailable-identifier message.
              String imeiMd5 = manager == null ? null : DeviceValue.imeiMd5(manager.getImei());
              finishLegacy(
                  completed,
                  callback,
                  imeiMd5,
                  imeiMd5 == null ? "未取得可用的设备标识，此手机暂不能参与该注册任务。" : null);
            } catch (SecurityException e) {
              finishLegacy(completed, callback, null, "系统未允许读取设备识别信息，请检查本App的电话权限。");
            } catch (Exception | LinkageError e) {
              finishLegacy(completed, callback, null, "设备识别服务暂不可用，请稍后重试。");
            }
          });
    } catch (RejectedExecutionException e) {
      finishLegacy(completed, callback, null, "设备服务仍在处理中，请稍后重试。");
    }
  }

  /**
   * When error is null, the hash is checked again. For example, a non-null hash that fails
   * isUsableImeiMd5 yields a null hash with the invalid-identifier message, while any non-null
   * error yields a null hash with that error.
   */
  private void finishLegacy(
      AtomicBoolean completed, LegacyResult callback, String imeiMd5, String error) {
    main.post(
        () -> {
          if (!completed.compareAndSet(false, true)) return;
          // busy is released even when closed, before the callback is skipped.
          busy.set(false);
          if (closed) return;
          callback.complete(
              error == null && DeviceValue.isUsableImeiMd5(imeiMd5) ? imeiMd5 : null,
              error == null && !DeviceValue.isUsableImeiMd5(imeiMd5)
                  ? "设备标识无效，请更换支持该任务的安卓手机。"
                  : error);
        });
  }

  /** Reads the legacy device ID and IMEI pair under the same opt-in boundary. */
  void readTaojinLegacy(boolean allowedBySelection, TaojinLegacyResult callback) {
    boolean phonePermission =
        context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE)
            == PackageManager.PERMISSION_GRANTED;
    if (!DeviceValue.legacyImeiAllowed(Build.VERSION.SDK_INT, allowedBySelection, phonePermission)) {
      callback.complete(null, null, "未授权91试玩的旧安卓设备识别。");
      return;
    }
    if (closed || !busy.compareAndSet(false, true)) {
      callback.complete(null, null, "设备服务正在使用，请稍后重试。");
      return;
    }
    AtomicBoolean completed = new AtomicBoolean();
    main.postDelayed(
        () -> finishTaojinLegacy(completed, callback, null, null, "读取设备标识超时，请稍后重试。"),
        10_000);
    try {
      worker.execute(
          () -> {
            try {
              TelephonyManager manager =
                  (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
              // Each getter sits in its own try, so a SecurityException or other runtime failure
              // from one leaves the other value intact.
              String deviceId = null;
              String imei = null;
              if (manager != null) {
                try {
                  deviceId = manager.getDeviceId();
                } catch (RuntimeException ignored) {
                  deviceId = null;
                }
                try {
                  imei = manager.getImei();
                } catch (RuntimeException ignored) {
                  imei = null;
                }
              }
              // Example: deviceId unusable and imei "X" usable gives deviceId "X"; if both are
              // unusable, deviceId ends null and the error below is chosen.
              imei = DeviceValue.isUsableImei(imei) ? imei : null;
              deviceId = DeviceValue.isUsableTaojinDeviceId(deviceId) ? deviceId : imei;
              // The error is chosen by re-checking deviceId after the fallback, so an IMEI used as
              // a fallback must also pass isUsableTaojinDeviceId.
              finishTaojinLegacy(
                  completed,
                  callback,
                  deviceId,
                  imei,
                  DeviceValue.isUsableTaojinDeviceId(deviceId)
                      ? null
                      : "未取得有效设备识别码，请检查电话权限；此设备可能不支持该试玩渠道。");
            } catch (Exception | LinkageError e) {
              finishTaojinLegacy(completed, callback, null, null, "设备识别服务暂不可用，请稍后重试。");
            }
          });
    } catch (RejectedExecutionException e) {
      finishTaojinLegacy(completed, callback, null, null, "设备服务仍在处理中，请稍后重试。");
    }
  }

  /**
   * Both identifiers are passed only when error is null; any error sends both as null.
   */
  private void finishTaojinLegacy(
      AtomicBoolean completed,
      TaojinLegacyResult callback,
      String preferredDeviceId,
      String imei,
      String error) {
    main.post(
        () -> {
          if (!completed.compareAndSet(false, true)) return;
          busy.set(false);
          if (closed) return;
          callback.complete(
              error == null ? preferredDeviceId : null, error == null ? imei : null, error);
        });
  }

  /** Reads the legacy identifiers for 享玩 under the user's opt-in. */
  void readEnjoyLegacy(BooleanSupplier allowedBySelection, EnjoyLegacyResult callback) {
    // allowedBySelection is a supplier here so that it can be evaluated again on the worker, not
    // only at entry.
    boolean phonePermission =
        context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE)
            == PackageManager.PERMISSION_GRANTED;
    if (!DeviceValue.legacyImeiAllowed(
        Build.VERSION.SDK_INT, allowedBySelection.getAsBoolean(), phonePermission)) {
      callback.complete(null, "未授权享玩的旧安卓设备识别。");
      return;
    }
    if (closed || !busy.compareAndSet(false, true)) {
      callback.complete(null, "设备服务正在使用，请稍后重试。");
      return;
    }
    AtomicBoolean completed = new AtomicBoolean();
    main.postDelayed(() -> finishEnjoyLegacy(completed, callback, null, "读取设备标识超时，请稍后重试。"), 10_000);
    try {
      worker.execute(
          () -> {
            try {
              // Re-evaluated on the worker, this is false once the reader is closed, the read has
              // already completed (for example by timeout), the opt-in is withdrawn, or the
              // permission is revoked. It is also passed to EnjoyLegacyDevice.read.
              BooleanSupplier open = () -> !closed && !completed.get()
                  && allowedBySelection.getAsBoolean()
                  && context.checkSelfPermission(
                      Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
              // Covers a withdrawal that happens between queueing and running, before any
              // telephony call is made.
              if (!open.getAsBoolean()) {
                finishEnjoyLegacy(completed, callback, null, "享玩设备授权已失效，请重新确认。");
                return;
              }
              TelephonyManager manager =
                  (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
              // The Reader forwards each accessor to one TelephonyManager call, with SIM slots 0
              // and 1 for the two IMEIs. With no manager, null is passed instead.
              EnjoyLegacyDevice device =
                  EnjoyLegacyDevice.read(
                      Build.VERSION.SDK_INT,
                      open,
                      manager == null
                          ? null
                          : new EnjoyLegacyDevice.Reader() {
                            @Override
                            public String deviceId() {
                              return manager.getDeviceId();
                            }

                            @Override
                            public String imei0() {
                              return manager.getImei(0);
                            }

                            @Override
                            public String imei1() {
                              return manager.getImei(1);
                            }

                            @Override
                            public String meid() {
                              return manager.getMeid();
                            }

                            @Override
                            public String defaultImei() {
                              return manager.getImei();
                            }
                          });
              // A null device from EnjoyLegacyDevice.read is reported with the unsupported-device
              // message.
              finishEnjoyLegacy(
                  completed,
                  callback,
                  device,
                  device == null ? "未取得有效设备识别码；这台手机可能不支持享玩任务。" : null);
            } catch (SecurityException e) {
              finishEnjoyLegacy(completed, callback, null, "电话权限或享玩设备授权已失效，请重新确认。");
            } catch (Exception | LinkageError e) {
              finishEnjoyLegacy(completed, callback, null, "设备识别服务暂不可用，请稍后重试。");
            }
          });
    } catch (RejectedExecutionException e) {
      finishEnjoyLegacy(completed, callback, null, "设备服务仍在处理中，请稍后重试。");
    }
  }

  /**
   * Passes the device only when error is null, after the same completed and closed checks as the
   * other finish methods.
   */
  private void finishEnjoyLegacy(
      AtomicBoolean completed,
      EnjoyLegacyResult callback,
      EnjoyLegacyDevice device,
      String error) {
    main.post(
        () -> {
          if (!completed.compareAndSet(false, true)) return;
          busy.set(false);
          if (closed) return;
          callback.complete(error == null ? device : null, error);
        });
  }

  /**
   * Takes a plain boolean, so the opt-in is checked only here at entry and not again on the
   * worker.
   */
  void readXuanshangLegacy(boolean allowedBySelection, XuanshangLegacyResult callback) {
    boolean phonePermission =
        context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE)
            == PackageManager.PERMISSION_GRANTED;
    if (!DeviceValue.legacyImeiAllowed(Build.VERSION.SDK_INT, allowedBySelection, phonePermission)) {
      callback.complete(null, "未授权趣悬赏的旧安卓设备识别。");
      return;
    }
    if (closed || !busy.compareAndSet(false, true)) {
      callback.complete(null, "设备服务正在使用，请稍后重试。");
      return;
    }
    AtomicBoolean completed = new AtomicBoolean();
    main.postDelayed(
        () -> finishXuanshangLegacy(completed, callback, null, "读取设备标识超时，请稍后重试。"), 10_000);
    try {
      worker.execute(
          () -> {
            try {
              TelephonyManager manager =
                  (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
              // Here a SecurityException from a getter is caught as a RuntimeException and becomes
              // a null value instead of a separate message.
              String deviceId = null;
              String imei0 = null;
              String imei1 = null;
              if (manager != null) {
                try {
                  deviceId = manager.getDeviceId();
                } catch (RuntimeException ignored) {
                  deviceId = null;
                }
                // Each SIM slot is read on its own so one failing slot does not hide the other.
                try {
                  imei0 = manager.getImei(0);
                } catch (RuntimeException ignored) {
                  imei0 = null;
                }
                try {
                  imei1 = manager.getImei(1);
                } catch (RuntimeException ignored) {
                  imei1 = null;
                }
              }
              // A null result from XuanshangLegacyDevice.from is reported with the
              // unsupported-device message.
              XuanshangLegacyDevice device =
                  XuanshangLegacyDevice.from(deviceId, imei0, imei1);
              finishXuanshangLegacy(
                  completed,
                  callback,
                  device,
                  device == null ? "未取得有效设备识别码，请检查电话权限；此设备可能不支持趣悬赏任务。" : null);
            } catch (Exception | LinkageError e) {
              finishXuanshangLegacy(completed, callback, null, "设备识别服务暂不可用，请稍后重试。");
            }
          });
    } catch (RejectedExecutionException e) {
      finishXuanshangLegacy(completed, callback, null, "设备服务仍在处理中，请稍后重试。");
    }
  }

  /**
   * Delivers the device only when error is null; the completed flag keeps a late timeout or worker
   * result from reaching the callback twice.
   */
  private void finishXuanshangLegacy(
      AtomicBoolean completed,
      XuanshangLegacyResult callback,
      XuanshangLegacyDevice device,
      String error) {
    main.post(
        () -> {
          if (!completed.compareAndSet(false, true)) return;
          busy.set(false);
          if (closed) return;
          callback.complete(error == null ? device : null, error);
        });
  }

  /** Reads the dual-SIM identifiers under the separate 多米 opt-in. */
  void readDuomiLegacy(BooleanSupplier allowedBySelection, DuomiLegacyResult callback) {
    boolean phonePermission =
        context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE)
            == PackageManager.PERMISSION_GRANTED;
    if (!DeviceValue.legacyImeiAllowed(
        Build.VERSION.SDK_INT, allowedBySelection.getAsBoolean(), phonePermission)) {
      callback.complete(null, "未授权多米的旧安卓设备识别。");
      return;
    }
    if (closed || !busy.compareAndSet(false, true)) {
      callback.complete(null, "设备服务正在使用，请稍后重试。");
      return;
    }
    AtomicBoolean completed = new AtomicBoolean();
    main.postDelayed(() -> finishDuomiLegacy(completed, callback, null, "读取设备标识超时，请稍后重试。"), 10_000);
    try {
      worker.execute(
          () -> {
            try {
              // Same re-check as the Enjoy read: closed, already completed, opt-in, and phone
              // permission, evaluated now and also passed to DuomiLegacyDevice.read.
              BooleanSupplier open = () -> !closed && !completed.get()
                  && allowedBySelection.getAsBoolean()
                  && context.checkSelfPermission(
                      Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
              if (!open.getAsBoolean()) {
                finishDuomiLegacy(completed, callback, null, "多米设备授权已失效，请重新确认。");
                return;
              }
              TelephonyManager manager =
                  (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
              // The Reader exposes per-slot IMEI and device ID, the phone count, and the default
              // no-slot getters, each a direct TelephonyManager call.
              DuomiLegacyDevice device =
                  DuomiLegacyDevice.read(
                      Build.VERSION.SDK_INT,
                      open,
                      manager == null
                          ? null
                          : new DuomiLegacyDevice.Reader() {
                            @Override
                            public String imei(int slot) {
                              return manager.getImei(slot);
                            }

                            @Override
                            public String deviceId(int slot) {
                              return manager.getDeviceId(slot);
                            }

                            @Override
                            public int phoneCount() {
                              return manager.getPhoneCount();
                            }

                            @Override
                            public String defaultImei() {
                              return manager.getImei();
                            }

                            @Override
                            public String defaultDeviceId() {
                              return manager.getDeviceId();
                            }
                          });
              // A null device from DuomiLegacyDevice.read gets the unsupported-device message.
              finishDuomiLegacy(
                  completed,
                  callback,
                  device,
                  device == null ? "未取得有效设备识别码，请检查电话权限；此设备可能不支持多米任务。" : null);
            } catch (SecurityException e) {
              finishDuomiLegacy(completed, callback, null, "电话权限或多米设备授权已失效，请重新确认。");
            } catch (Exception | LinkageError e) {
              finishDuomiLegacy(completed, callback, null, "设备识别服务暂不可用，请稍后重试。");
            }
          });
    } catch (RejectedExecutionException e) {
      finishDuomiLegacy(completed, callback, null, "设备服务仍在处理中，请稍后重试。");
    }
  }

  /**
   * Delivers the device only when error is null, after releasing busy, and drops the callback once
   * closed.
   */
  private void finishDuomiLegacy(
      AtomicBoolean completed,
      DuomiLegacyResult callback,
      DuomiLegacyDevice device,
      String error) {
    main.post(
        () -> {
          if (!completed.compareAndSet(false, true)) return;
          busy.set(false);
          if (closed) return;
          callback.complete(error == null ? device : null, error);
        });
  }

  /**
   * Ends pending discovery with DENIED first. Because Preparation.complete assigns activeFlow, the
   * flow read next may be the one just created for that denial.
   */
  void revoke() {
    Preparation preparation = preparing;
    if (preparation != null) {
      preparation.complete(Collections.emptyList(), OaidFlow.Failure.DENIED);
    }
    OaidFlow flow = activeFlow;
    if (flow != null) {
      flow.revoke();
    }
  }

  /**
   * closed is set first so that worker tasks and posts already queued see it. shutdownNow then
   * interrupts the worker, and removeCallbacksAndMessages drops pending timeouts and completions;
   * entry points refuse new reads from here on.
   */
  void close() {
    closed = true;
    OaidFlow flow = activeFlow;
    if (flow != null) {
      flow.cancel();
    }
    worker.shutdownNow();
    main.removeCallbacksAndMessages(null);
  }

  /** Discovers OAID adapters on the worker within the read deadline. */
  private final class Preparation {
    final BooleanSupplier allowed;
    final Result callback;
    final boolean huaweiFirstOnHonor;
    final AtomicBoolean completed = new AtomicBoolean();
    /**
     * Fixed at construction, this is the total budget for discovery plus reading. Example: if
     * discovery finishes 3,000 ms after creation, the flow is started with 9,000 ms.
     */
    final long deadline = SystemClock.elapsedRealtime() + 12_000L;
    /**
     * Ends discovery with no adapters and TIMEOUT if the worker has not reported within 12
     * seconds.
     */
    final Runnable timeout = () -> complete(Collections.emptyList(), OaidFlow.Failure.TIMEOUT);

    Preparation(
        BooleanSupplier allowed, Result callback, boolean huaweiFirstOnHonor) {
      this.allowed = allowed;
      this.callback = callback;
      this.huaweiFirstOnHonor = huaweiFirstOnHonor;
    }

    void start() {
      // The timeout is posted before queueing so that a stuck or busy worker still lets the read
      // end.
      main.postDelayed(timeout, 12_000L);
      try {
        worker.execute(
            () -> {
              // Skips discovery if the read already timed out, was revoked, or the reader closed
              // while this task waited in the queue.
              if (completed.get() || closed) return;
              try {
                List<OaidFlow.Adapter> adapters = new ArrayList<>();
                // The candidate order comes from OAIDFactory and depends on the Huawei-first flag.
                for (IOAID implementation : OAIDFactory.ofOaidCandidates(context, huaweiFirstOnHonor)) {
                  adapters.add(
                      new OaidFlow.Adapter() {
                        public String name() {
                          // Example: an implementation class named HuaweiImpl yields Huawei. The
                          // read branches below compare against these derived names.
                          return implementation.getClass().getSimpleName().replace("Impl", "");
                        }

                        public boolean supported() {
                          // In Huawei-first mode the Huawei adapter counts as supported even if
                          // its implementation says otherwise, so the flow will still try it.
                          return (huaweiFirstOnHonor && name().equals("Huawei"))
                              || implementation.supported();
                        }

                        public void read(OaidFlow.Callback result) {
                          try {
                            // The Huawei adapter calls the HMS identifier client directly instead
                            // of the library's doGet.
                            if (name().equals("Huawei")) {
                              // The limit flag is checked before the ID is used.
                              AdvertisingIdClient.Info info =
                                  AdvertisingIdClient.getAdvertisingIdInfo(context);
                              // Limited ad tracking is reported as a SecurityException, so the
                              // identifier is never passed on as a value.
                              if (info != null && info.isLimitAdTrackingEnabled()) {
                                result.error(new SecurityException("OAID denied"));
                                return;
                              }
                              // In Huawei-first mode on a HONOR-family device, an unusable Huawei
                              // ID is reported as unavailable instead of being returned.
                              if (info == null
                                  || (huaweiFirstOnHonor
                                      && DeviceBrands.family(Build.MANUFACTURER, Build.BRAND)
                                          == DeviceBrands.Family.HONOR
                                      && !DeviceValue.isUsableOaid(info.getId()))) {
                                result.error(new IllegalStateException("OAID service unavailable"));
                                return;
                              }
                              result.value(info.getId());
                              return;
                            }
                            // The Honor adapter reads the isLimit and id fields of the hihonor
                            // identifier client with the same limit-first order.
                            if (name().equals("Honor")) {
                              // The limit flag is checked before the ID is used.
                              com.hihonor.ads.identifier.AdvertisingIdClient.Info info =
                                  com.hihonor.ads.identifier.AdvertisingIdClient.getAdvertisingIdInfo(
                                      context);
                              if (info != null && info.isLimit) {
                                result.error(new SecurityException("OAID denied"));
                                return;
                              }
                              if (info == null) {
                                result.error(new IllegalStateException("OAID service unavailable"));
                                return;
                              }
                              result.value(info.id);
                              return;
                            }
                            // Every other adapter uses the library's callback getter, with its
                            // value or error forwarded to the flow.
                            implementation.doGet(
                                new IGetter() {
                                  public void onOAIDGetComplete(String value) {
                                    result.value(value);
                                  }

                                  public void onOAIDGetError(Exception error) {
                                    result.error(error);
                                  }
                                });
                          } catch (Exception | LinkageError error) {
                            result.error(error);
                          }
                        }
                      });
                }
                // complete is posted to the main thread because it touches preparing, activeFlow
                // and the handler state used by the timeout.
                main.post(() -> complete(adapters, null));
              } catch (Exception | LinkageError error) {
                // A failure while building the candidate list is classified under the Native
                // source, and the flow then starts with that failure and no adapters.
                OaidFlow.Failure failure = OaidFlow.classify(error, "Native");
                main.post(() -> complete(Collections.emptyList(), failure));
              }
            });
      } catch (RejectedExecutionException error) {
        // On rejection, complete runs right away on the calling thread with UNAVAILABLE, which
        // releases the read through the flow's result.
        complete(Collections.emptyList(), OaidFlow.Failure.UNAVAILABLE);
      }
    }

    /**
     * Runs at most once per instance, on the main thread when posted, or on the caller's thread
     * from revoke or a rejection.
     */
    void complete(List<OaidFlow.Adapter> adapters, OaidFlow.Failure failure) {
      if (!completed.compareAndSet(false, true)) return;
      main.removeCallbacks(timeout);
      // The field is cleared only if it still refers to this instance.
      if (preparing == this) preparing = null;
      // After close no flow is built, so busy is released here directly.
      if (closed) {
        busy.set(false);
        return;
      }
      // A revoke during discovery turns the result into a denial.
      if (!allowed.getAsBoolean()) failure = OaidFlow.Failure.DENIED;
      // The scheduler runs adapter reads on the worker and timers on the main handler, returning a
      // cancel that removes the posted task.
      activeFlow = new OaidFlow(
          adapters,
          new OaidFlow.Scheduler() {
            public void execute(Runnable command) {
              worker.execute(command);
            }

            public OaidFlow.Cancel later(Runnable task, long delay) {
              main.postDelayed(task, delay);
              return () -> main.removeCallbacks(task);
            }
          },
          (oaid, source, error, noOaidSource, trace) -> main.post(
              () -> {
                activeFlow = null;
                busy.set(false);
                diagnosticTrace = trace;
                if (closed) return;
                // The opt-in is checked again, so a revoke during the read turns even a found OAID
                // into a denial.
                if (!allowed.getAsBoolean()) {
                  callback.complete(null, source, OaidMessages.error(OaidFlow.Failure.DENIED, source), false);
                  return;
                }
                callback.complete(
                    oaid, source, error == null ? null : OaidMessages.error(error, source), noOaidSource);
              }),
          Build.VERSION.SDK_INT >= 29 ? new UmengOaidClient(context, allowed) : null);
      // The flow gets whatever remains of the 12-second budget; a failure from discovery, timeout
      // or revoke starts it in the failed state instead.
      if (failure == null) activeFlow.start(deadline - SystemClock.elapsedRealtime());
      else activeFlow.startWithFailure(failure);
    }
  }

  /**
   * Gets a usable IMEI hash with a null error, or a null hash with a message.
   */
  interface LegacyResult {
    void complete(String imeiMd5, String error);
  }

  /**
   * Gets both identifiers with a null error, or two nulls with a message.
   */
  interface TaojinLegacyResult {
    void complete(String deviceId, String imei, String error);
  }

  /**
   * Gets the device with a null error, or null with a message.
   */
  interface EnjoyLegacyResult {
    void complete(EnjoyLegacyDevice device, String error);
  }

  /**
   * Gets the device with a null error, or null with a message.
   */
  interface XuanshangLegacyResult {
    void complete(XuanshangLegacyDevice device, String error);
  }

  /**
   * Gets the device with a null error, or null with a message.
   */
  interface DuomiLegacyResult {
    void complete(DuomiLegacyDevice device, String error);
  }
}
