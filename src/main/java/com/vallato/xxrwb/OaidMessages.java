/*
 * Maps each OaidFlow.Failure kind to a fixed user-facing message.
 */
package com.vallato.xxrwb;

/** User-facing OAID failure messages. */
final class OaidMessages {
    static String error(OaidFlow.Failure failure, String message) {
        // A null failure throws NullPointerException from the switch; UNAVAILABLE shares the
        // default text.
        switch (failure) {
            case DENIED:
                return "系统暂未允许这项游戏需要的设备识别，可先选择其他任务。";
            case ZERO:
                return "系统暂未提供这项游戏需要的设备标识，可先选择其他任务。";
            case INVALID:
                return "暂未识别到这台设备，请稍后重试或选择其他任务。";
            case EMPTY:
                return "已自动尝试可用的识别方式，暂未识别到这台设备，请稍后重试或选择其他任务。";
            case UNSUPPORTED:
                return "当前系统未提供这项任务需要的OAID，其他功能仍可使用。";
            case TIMEOUT:
                return "设备识别服务响应超时，请稍后再试。";
            case UNAVAILABLE:
            default:
                return "设备识别服务暂不可用，请稍后重试或选择其他任务。";
        }
    }

    private OaidMessages() {}
}
