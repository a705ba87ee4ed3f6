package com.ixtaro.copy.network;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

/***
 * Class holding static methods on giving information on local computer and
 * network adapter context(s).
 */
public class ASCLocalHost {

    private static List getSiteIpv4Addresses() {
        List addresses = new ArrayList();
        Enumeration<NetworkInterface> interfaces;
        try {
            interfaces = NetworkInterface.getNetworkInterfaces();
        } catch (SocketException e) {
            e.printStackTrace();
            return addresses;
        }

        NetworkInterface iface;
        Enumeration<InetAddress> iaddresses;
        InetAddress address;
        while (interfaces.hasMoreElements()) {
            iface = interfaces.nextElement();
            iaddresses = iface.getInetAddresses();

            while (iaddresses.hasMoreElements()) {
                address = iaddresses.nextElement();
                if (address.isSiteLocalAddress()) continue;
                if (address.isLoopbackAddress()) continue;
                if (address instanceof Inet4Address) {
                    addresses.add(address.getHostAddress());
                }
            }
        }
        return addresses;
    }

    private static List getSiteIpv6Addresses() {
        List addresses = new ArrayList();
        Enumeration<NetworkInterface> interfaces;
        try {
            interfaces = NetworkInterface.getNetworkInterfaces();
        } catch (SocketException e) {
            e.printStackTrace();
            return addresses;
        }

        NetworkInterface iface;
        Enumeration<InetAddress> iaddresses;
        InetAddress address;
        while (interfaces.hasMoreElements()) {
            iface = interfaces.nextElement();
            iaddresses = iface.getInetAddresses();

            while (iaddresses.hasMoreElements()) {
                address = iaddresses.nextElement();
                if (address.isSiteLocalAddress()) continue;
                if (address.isLinkLocalAddress()) continue;
                if (address.isLoopbackAddress()) continue;
                if (address instanceof Inet6Address) {
                    addresses.add(address.getHostAddress());
                }
            }
        }
        return addresses;
    }

    private static String getFirstPublicIpv4Address() {
        Enumeration<NetworkInterface> interfaces;
        try {
            interfaces = NetworkInterface.getNetworkInterfaces();
        } catch (SocketException e) {
            e.printStackTrace();
            return null;
        }

        NetworkInterface iface;
        Enumeration<InetAddress> iaddresses;
        InetAddress address;
        while (interfaces.hasMoreElements()) {
            iface = interfaces.nextElement();
            iaddresses = iface.getInetAddresses();

            while (iaddresses.hasMoreElements()) {
                address = iaddresses.nextElement();
                if (address.isSiteLocalAddress()) continue;
                if (address.isLoopbackAddress()) continue;
                if (address instanceof Inet4Address) {
                    return address.getHostAddress();
                }
            }
        }
        return null;
    }

    private static String getFirstPublicIpv6Address() {
        Enumeration<NetworkInterface> interfaces;
        try {
            interfaces = NetworkInterface.getNetworkInterfaces();
        } catch (SocketException e) {
            e.printStackTrace();
            return null;
        }

        NetworkInterface iface;
        Enumeration<InetAddress> iaddresses;
        InetAddress address;
        while (interfaces.hasMoreElements()) {
            iface = interfaces.nextElement();
            iaddresses = iface.getInetAddresses();

            while (iaddresses.hasMoreElements()) {
                address = iaddresses.nextElement();
                if (address.isSiteLocalAddress()) continue;
                if (address.isLinkLocalAddress()) continue;
                if (address.isLoopbackAddress()) continue;
                if (address instanceof Inet6Address) {
                    return address.getHostAddress();
                }
            }
        }
        return null;
    }

    public static void main(String[] args) {
        System.out.println(ASCLocalHost.getFirstPublicIpv4Address());
        System.out.println(ASCLocalHost.getFirstPublicIpv6Address());
        System.out.println(ASCLocalHost.getSiteIpv4Addresses());
        System.out.println(ASCLocalHost.getSiteIpv6Addresses());
    }
}
