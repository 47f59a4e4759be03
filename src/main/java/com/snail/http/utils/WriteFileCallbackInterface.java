/*
 * Single-method callback that receives a File together with a separate file-name string.
 */
package com.snail.http.utils;

import java.io.File;

public interface WriteFileCallbackInterface {
    public void called(File file, String real_file_name);
}
