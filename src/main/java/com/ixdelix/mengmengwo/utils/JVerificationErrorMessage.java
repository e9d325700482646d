/*
 * Maps integer result codes from the verification SDK to display messages in Chinese, which are
 * filled in once in the constructor. GetErrorMessage returns the stored message for a known code
 * and otherwise builds a fallback from the caller's content, so codes not in the map still produce
 * readable text.
 */
package com.ixdelix.mengmengwo.utils;

import java.util.HashMap;

public class JVerificationErrorMessage {
    /**
     * Keys include success codes as well as failures, plus a few negative codes; the numbering has
     * gaps, such as 2015 and 6005, and those codes fall through to the fallback.
     */
    private HashMap<Integer,String> errorMessageMap;

    public JVerificationErrorMessage (){
        // Each put uses a distinct key, so no entry overwrites another.
        errorMessageMap = new HashMap<Integer, String>();

        errorMessageMap.put(1000,"手机号验证一致");
        errorMessageMap.put(1001,"手机号验证不一致");
        errorMessageMap.put(1002,"未知结果");
        errorMessageMap.put(1003,"token失效");
        errorMessageMap.put(1004,"SDK发起认证未开启");
        errorMessageMap.put(1005,"包名和 AppKey 不匹配,请检查客户端配置的包名与官网对应 Appkey 应用下配置的包名是否一致");
        errorMessageMap.put(1006,"同一号码自然日内认证消耗超过限制");
        errorMessageMap.put(1007,"同一号码自然日内认证消耗超过限制");
        errorMessageMap.put(1008,"AppKey 非法，请到官网检查此应用信息中的 appkey，确认无误");
        errorMessageMap.put(1009,"请到官网检查此应用的应用详情；更新应用中集成的极光SDK至最新");
        errorMessageMap.put(1010,"同一号码连续两次提交认证间隔过短");
        errorMessageMap.put(1011,"应用签名错误，检查签名与Portal设置的是否一致");

        errorMessageMap.put(2000,"内容为token，获取token成功");
        errorMessageMap.put(2001,"获取token失败");
        errorMessageMap.put(2002,"SDK初始化失败");
        errorMessageMap.put(2003,"网络连接不通");
        errorMessageMap.put(2004,"极光服务注册失败");
        errorMessageMap.put(2005,"请求超时");
        errorMessageMap.put(2006,"获取应用配置失败");
        errorMessageMap.put(2007,"内容为异常信息,验证遇到代码异常");
        errorMessageMap.put(2008,"正在获取token中，稍后再试");
        errorMessageMap.put(2009,"正在认证中，稍后再试");
        errorMessageMap.put(2010,"未开启读取手机状态权限");
        errorMessageMap.put(2011,"获取配置时代码异常");
        errorMessageMap.put(2012,"获取token时代码异常");
        errorMessageMap.put(2013,"网络发生异常");
        errorMessageMap.put(2014,"请求token时发生内部错误");
        errorMessageMap.put(2016,"当前网络环境不支持认证");
        errorMessageMap.put(2017,"运营商配置错误");
        errorMessageMap.put(2018,"本地不支持的运营商");

        errorMessageMap.put(3000,"获取短信验证码成功");
        errorMessageMap.put(3001,"没有初始化");
        errorMessageMap.put(3002,"无效电话号码");
        errorMessageMap.put(3003,"前后两次请求少于设定时间");
        errorMessageMap.put(3004,"请求错误,具体查看错误信息msg");

        errorMessageMap.put(4001,"请检查参数，比如是否手机号格式不对");
        errorMessageMap.put(4014,"功能被禁用");
        errorMessageMap.put(4018,"没有足够的余额");
        errorMessageMap.put(4031,"不是认证SDK用户");
        errorMessageMap.put(4032,"获取不到用户配置");
        errorMessageMap.put(4033,"不是一键登录用户（请在认证设置-一键登录中配置RSA公钥）");

        errorMessageMap.put(5000,"服务器未知错误");

        errorMessageMap.put(6000,"获取loginToken成功");
        errorMessageMap.put(6001,"获取loginToken失败");
        errorMessageMap.put(6002,"用户取消获取loginToken");
        errorMessageMap.put(6003,"未正常添加sdk所需的资源文件");
        errorMessageMap.put(6004,"正在登录中，稍后再试");
        errorMessageMap.put(6006,"预取号结果超时，需要重新预取号");

        errorMessageMap.put(7000,"预取号成功");
        errorMessageMap.put(7001,"预取号失败");
        errorMessageMap.put(7002,"用户取消获取loginToken");

        errorMessageMap.put(8000,"初始化成功");
        errorMessageMap.put(8004,"初始化失败，详见日志");
        errorMessageMap.put(8005,"初始化超时，稍后再试");

        errorMessageMap.put(-994,"网络连接超时");
        errorMessageMap.put(-996,"网络连接断开");
        errorMessageMap.put(-997,"注册失败/登录失败，（一般是由于没有网络造成的）如果确保设备网络正常，还是一直遇到此问题，则还有另外一个原因：JPush 服务器端拒绝注册。而这个的原因一般是：你当前 App 的 Android 包名以及 AppKey，与你在 Portal 上注册的应用的 Android 包名与 AppKey 不相同");

    }

    /**
     * Known codes ignore content entirely. For example, code 2003 returns its stored message,
     * while code 2015 with content "timeout" returns the unknown-error prefix followed by
     * "timeout"; a null content is appended as the text "null".
     */
    public String GetErrorMessage(int code,String content){
        // Checking containsKey before get keeps unknown codes from returning null; the int code is
        // autoboxed to Integer for the lookup.
        if(errorMessageMap.containsKey(code)){
            return errorMessageMap.get(code);
        }
        return "未知错误：" + content;
    }
}
