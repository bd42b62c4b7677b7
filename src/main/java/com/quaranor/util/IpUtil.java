/*
 * Builds an ip:port string from the first non-loopback IPv4 address found while walking the host's
 * network interfaces.
 */
package com.quaranor.util;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IpUtil {

    private final static Logger logger = LoggerFactory.getLogger(IpUtil.class);

    /**
     * 本机第一个非回环IPv4地址加端口，格式ip:port
     */
    public static String getIpPort(int port) {
        return getIp() + ":" + port;
    }

    private static String getIp() {
        try {
            // The first match wins, so on a host with several interfaces the result depends on the
            // order the system lists them in.
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                        return address.getHostAddress();
                    }
                }
            }
            // Reached only when no non-loopback IPv4 address exists; the local host address may
            // then be loopback or IPv6.
            return InetAddress.getLocalHost().getHostAddress();
        } catch (Exception e) {
            logger.error("获取本机IP失败，原因：", e);
            // getIpPort then concatenates null, so port 8080 gives "null:8080".
            return null;
        }
    }
}
