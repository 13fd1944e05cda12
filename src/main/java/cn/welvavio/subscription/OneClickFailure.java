/*
 * Turns a one-click login failure result into a code, a short diagnostic line and a user message.
 * The diagnostic keeps only six-digit codes, three known vendor names and a numeric carrier code.
 */
package cn.welvavio.subscription;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

final class OneClickFailure {
  static String code(JSONObject result) { String code = result.optString("code"); return code.matches("[0-9]{6}") ? code : "unknown"; }

  static String diagnostic(JSONObject metadata) {
    String vendor = metadata.optString("vendorName"); if (!vendor.matches("CMCC|CUCC|CTCC")) vendor = "unknown";
    // Either an ASCII or a full-width colon is accepted, so msg "vendorCode：-1002" adds "
    // carrierCode=-1002".
    Matcher carrier = Pattern.compile("vendorCode[:：]\\s*(-?[0-9]{1,9})\\b").matcher(metadata.optString("msg"));
    return "code=" + code(metadata) + " vendor=" + vendor + (carrier.find() ? " carrierCode=" + carrier.group(1) : "");
  }

  static String message(String code) {
    String reason;
    switch (code) {
      case "600002": reason = "号码授权页面未能打开，请重试或更新应用后再试。"; break;
      case "600007": reason = "未检测到可用的 SIM 卡，请检查 SIM 卡状态。"; break;
      case "600008": reason = "移动数据未开启，请开启手机移动数据后重试。"; break;
      case "600009": reason = "无法识别当前上网卡的运营商。双卡手机请使用支持认证的移动、联通或电信卡作为默认上网卡。"; break;
      case "600017": reason = "号码认证配置校验失败，需要核对 Android 包名、应用签名与方案密钥。"; break;
      case "600015": reason = "运营商认证超时，请检查移动数据网络后重试。"; break;
      case "600021": reason = "认证期间上网卡发生变化，请确认默认上网卡后重新登录。"; break;
      // 600013 and 600014 share one message. Any other code, including "unknown", gets the generic
      // text, and the code is appended after a blank line.
      case "600013":
      case "600014": reason = "运营商认证服务暂时不可用，请稍后重试。"; break;
      case "600005": reason = "运营商安全检查未通过，请使用验证码登录。"; break;
      default: reason = "运营商认证未完成，请检查移动数据网络，或改用验证码登录。";
    }
    return reason + "\n\n错误码：" + code;
  }
}
