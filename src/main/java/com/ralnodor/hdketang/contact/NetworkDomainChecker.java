/*
 * Resolves the host of each of the current user's service URLs to an IP address on a background
 * thread. refreshDomainsAsync starts a thread that runs checkAllDomains. That method reads the
 * user's Domain and passes its six URLs to resolveHostAddress one after another. checkAllDomains
 * does not keep the returned addresses, so only the lookups themselves take effect. Every failure
 * is printed and swallowed.
 */
package com.ralnodor.hdketang.contact;

import com.ralnodor.hdketang.UxinApplication;
import com.ralnodor.hdketang.entity.Domain;
import com.ralnodor.hdketang.entity.User;
import com.ralnodor.hdketang.util.DateUtil2;
import com.ralnodor.hdketang.util.UserDbUtil;

import java.net.InetAddress;

public class NetworkDomainChecker {

    public static String resolveHostAddress(String url) {
        String host = "";
        try {
            String address = "";
            String remoteHost = DateUtil2.nullToEmpty(url);

            if (remoteHost.length() > 0) {
                remoteHost = url.trim();

                if (remoteHost.startsWith("http://")) {
                    remoteHost = remoteHost.substring(7);
                } else if (remoteHost.startsWith("https://")) {
                    remoteHost = remoteHost.substring(8);
                }
                // the host alone: without a port or a path
                remoteHost = remoteHost.split("[:/]")[0];
                // getByName may block on a DNS query; refreshDomainsAsync keeps that wait off the
                // caller's thread.
                InetAddress inetAddress = InetAddress.getByName(remoteHost);
                address = inetAddress.getHostAddress().toString();
            }
            return address;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return host;
    }

    /**
     * @Title: refreshDomainsAsync
     * @Description: 异步解析域名列表
     */
    public static void refreshDomainsAsync() {
        // Each call starts its own new thread, so calls made close together resolve at the same
        // time.
        new Thread() {
            @Override
            public void run() {
                try {
                    checkAllDomains();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    private static void checkAllDomains() {
        try {
            User user = UserDbUtil.getCurrentUser(UxinApplication.getContext());
            // With no current user or no Domain, nothing is resolved.
            if (user != null) {
                Domain domain = user.getDomain();
                if (domain != null) {
                    resolveHostAddress(domain.getApi_url());
                    resolveHostAddress(domain.getSso_url());
                    resolveHostAddress(domain.getTqms_url());
                    resolveHostAddress(domain.getPls_url());
                    resolveHostAddress(domain.getLcs_url());
                    resolveHostAddress(domain.getTms_url());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
