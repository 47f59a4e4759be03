package com.snail.http;

import com.snail.http.utils.ConfigUtil;

import io.netty.handler.codec.http.QueryStringDecoder;

import java.io.File;

/**
 * 静态文件处理: serves the file at the request's URL path under the host's wwwroot.
 */
public class RequestFile {

    private ConfigUtil ServerConfig;

    public void onRequest(SimpleResponse response, SimpleRequest request) {
        File root = new File(ServerConfig.getDomainConfig(request.hostname(), "wwwroot")).getAbsoluteFile();
        // Percent-decoded; a "+" in a path is the character itself, not a space.
        String path = QueryStringDecoder.decodeComponent(SimpleRouter.getUrlPath(request).replace("+", "%2B"));
        File file = new File(root, path);
        // A path that leaves wwwroot (through "..") is answered like the directory itself: 404.
        if (!file.toPath().normalize().startsWith(root.toPath().normalize())) {
            file = root;
        }
        response.writeFile(file.getPath());
    }

    public void setServerConfig(ConfigUtil ServerConfig) {
        this.ServerConfig = ServerConfig;
    }
}
