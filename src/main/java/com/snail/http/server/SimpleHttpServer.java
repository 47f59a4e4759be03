/*
 * Starts the server from an INI configuration loaded through ConfigUtil. run sizes the boss and
 * worker event loop groups from the server section, installs the child handler with the loaded
 * config and binds the configured host and port. It then blocks until the server channel closes
 * and shuts both groups down on the way out. Once the bind completes, initApp registers error and
 * access loggers for the default key and for each host section, then calls each host's configured
 * init method.
 */
package com.snail.http.server;

import com.snail.http.utils.AccessLogger;
import com.snail.http.utils.ConfigUtil;
import com.snail.http.utils.ExceptionLogger;
import com.snail.http.utils.LoggerFactory;
import com.snail.http.utils.Tools;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.ini4j.Wini;

public class SimpleHttpServer {

    private ConfigUtil config = null;

    public SimpleHttpServer(Class clazz, String configFilePath) throws IOException {
        this.config = new ConfigUtil();
        this.config.load(clazz, configFilePath);
    }

    public SimpleHttpServer(File configFile) throws IOException {
        this.config = new ConfigUtil();
        this.config.load(configFile);
    }

    public void run() {
        // 创建两个线程组
        EventLoopGroup bossGroup = new NioEventLoopGroup(config.config().get("server", "boss_thread", int.class));
        EventLoopGroup workerGroup = new NioEventLoopGroup(config.config().get("server", "worker_thread", int.class));

        try {
            ServerBootstrap b = new ServerBootstrap();

            // Length of the queue for pending incoming connections.
            b.option(ChannelOption.SO_BACKLOG, 1024);

            b.group(bossGroup, workerGroup);
            b.channel(NioServerSocketChannel.class);
            b.childHandler(new ServerConfig().setServerConfig(this.config));

            // Bind and start to accept incoming connections.
            ChannelFuture future = b.bind(config.config().get("server", "host"), config.config().get("server", "port", int.class)).sync();
            
            // sync has already completed the bind future, and Netty runs a listener added to a
            // completed future at once, so initApp runs before the thread blocks below.
            future.addListener(new ChannelFutureListener() {
                @Override
                public void operationComplete(ChannelFuture future) throws Exception {
                    initApp();
                }

            });
            future.addListener(ChannelFutureListener.FIRE_EXCEPTION_ON_FAILURE);
            // Blocks the calling thread until the server channel closes; run returns only then or
            // on interruption.
            future.channel().closeFuture().sync();
            
        } catch (InterruptedException ex) {
            Logger.getLogger(SimpleHttpServer.class.getName()).log(Level.SEVERE, "SimpleHttpServer.run", ex);
        } finally {
            // Both groups are shut down whether run ends normally or is interrupted.
            bossGroup.shutdownGracefully();
            workerGroup.shutdownGracefully();
        }
    }

    /**
     * Loggers from the default section are registered under the empty key, and those of every
     * other section except server under the section name, so default is registered under both.
     * Logger classes are built through their no-argument constructors, and a failure to load one
     * propagates out of initApp.
     */
    private void initApp() throws ClassNotFoundException, InstantiationException, IllegalAccessException {
        //设置默认日志管理类
        String errorLogger = this.config().get("default", "error_logger");
        if(errorLogger!=null && !errorLogger.isEmpty()){
            LoggerFactory.addLogger("", (ExceptionLogger)(Class.forName(errorLogger).newInstance()));
        }
        //设置默认日志管理类
        String accessLogger = this.config().get("default", "access_logger");
        if(accessLogger!=null && !accessLogger.isEmpty()){
            LoggerFactory.addAccessLogger("", (AccessLogger)(Class.forName(accessLogger).newInstance()));
        }

        for (String sectionName : this.config().keySet()) {
            if ("server".equalsIgnoreCase(sectionName)) {
                continue;
            }

            //设置该虚拟主机日志管理类
            String domainErrorLogger = this.config().get(sectionName, "error_logger");
            if(domainErrorLogger!=null && !domainErrorLogger.isEmpty()){
                LoggerFactory.addLogger(sectionName, (ExceptionLogger)(Class.forName(domainErrorLogger).newInstance()));
            }
            //设置该虚拟主机日志管理类
            String domainAccessLogger = this.config().get(sectionName, "access_logger");
            if(domainAccessLogger!=null && !domainAccessLogger.isEmpty()){
                LoggerFactory.addAccessLogger(sectionName, (AccessLogger)(Class.forName(domainAccessLogger).newInstance()));
            }

            //设置初始化
            String _info = this.config.getDomainConfig(sectionName, "init");
            // A section without an init value gets loggers only.
            if (_info == null || _info.isEmpty()) {
                continue;
            }
            String info[] = Tools.parseClassMethod(_info);
            if (info.length > 0) {
                String clazz = info[0];
                String method = info[1];

                try {
                    // Init failures are logged and do not stop the remaining sections.
                    Tools.callMethod(Tools.getObject(clazz), method, true);
                } catch (ClassNotFoundException | InstantiationException | IllegalAccessException | NoSuchMethodException | IllegalArgumentException | InvocationTargetException ex) {
                    Logger.getLogger(SimpleHttpServer.class.getName()).log(Level.SEVERE, "SimpleHttpServer.initApp", ex);
                }
            }
        }
    }

    public static void main(String args[]) {
        try {
            // Loads server.ini through the class-based constructor, then blocks in run until the
            // server stops.
            new SimpleHttpServer(SimpleHttpServer.class, "server.ini").run();
        } catch (IOException ex) {
            Logger.getLogger(SimpleHttpServer.class.getName()).log(Level.SEVERE, "SimpleHttpServer.main", ex);
        }
    }
    
    public Wini config(){
        return this.config.config();
    }
}
