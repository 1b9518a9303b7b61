/*
 * Key names of the result JSON that UniR builds.
 */
package com.quateto.snplugin.snplugin_pda.constant;

public interface CommonConstant {
    String SUCCESS = "success";
    String MSG = "msg";
    String DATA = "data";
}
