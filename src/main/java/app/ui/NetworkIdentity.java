/*
 * Computes a short key per network. currentKey reads the network kind, the IPv4 default gateway,
 * the first IPv4 address with its prefix and, on cellular, the operator code. describeNetwork
 * turns these into text, and sha256Key hashes that text with a salt that getSalt keeps in shared
 * preferences. The last non-empty key and its network handle live in static fields, so a repeat
 * call on the same network returns the cached key. Failure paths yield an empty string instead of
 * throwing.
 */
package app.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.RouteInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.Result.Failure;
import app.ui.EndpointHelper;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;

// Derives a salted, hashed key for the currently active (non-VPN) network.
public final class NetworkIdentity {
  public static final NetworkIdentity INSTANCE = new NetworkIdentity();
  /**
   * Last non-empty key from currentKey; it is valid only while the active network's handle equals
   * lastNetworkHandle.
   */
  public static String cachedKey = "";
  /**
   * Handle of the network that cachedKey belongs to; both fields are written together under the
   * instance lock.
   */
  public static long lastNetworkHandle;

  // Wifi/ethernet: kind, gateway and IPv4 subnet; cellular: operator code. Empty when not enough is known.
  public static String describeNetwork(String kind, String gateway, String localIp, int prefixLength, String cellularMccMnc) {
    String ipv4Subnet;
    switch (kind) {
      case "wifi":
      case "ethernet":

        if (localIp == null) {
          ipv4Subnet = null;
        } else {

              // Parts that are not integers in 0..255 are dropped, and exactly four must remain,
              // so "10.0.0" or an IPv6 address gives no subnet.
              Iterable parts = StringsKt.split(localIp, new char[]{'.'}, false, 0);
              ArrayList parsed = new ArrayList();
              for (Object part : parts) {
                Number octet = StringsKt.toIntOrNull((String) part);
                if (octet != null && octet.intValue() < 0) {
                  octet = null;
                } else if (octet != null && octet.intValue() >= 256) {
                  octet = null;
                }
                if (octet != null) parsed.add(octet);
              }
              // Prefix lengths outside 0..32 give no subnet, and that includes the -1 that
              // currentKey passes when there is no IPv4 address.
              if (parsed.size() != 4 || prefixLength < 0 || prefixLength >= 33) {
            ipv4Subnet = null;
          } else {
            long ip = 0;
                  for (Object o : parsed) {
                      int part = ((Number) o).intValue();
                      ip = (ip << 8) | part;
                  }
                  long mask = (prefixLength == 0) ? 0 : ((0xFFFFFFFFL << (32 - prefixLength)) & 0xFFFFFFFFL);
              long network = ip & mask;

              String subnet = (network >> 24 & 255) + "." + (network >> 16 & 255) + "." + (network >> 8 & 255) + "." + (network & 255) + "/" + prefixLength;
            ipv4Subnet = subnet;
          }
        }

        String description = gateway != null && !StringsKt.isBlank(gateway) && ipv4Subnet != null ? kind + "|" + gateway + "|" + ipv4Subnet : "";

        return description;

      case "cellular": {
        if (cellularMccMnc != null) {
          String operatorCode;
          checkDigits:
          {

                  // The operator code must be 5 or 6 characters, all digits per Character.isDigit.
                  // So "310260" becomes "cellular|310260", while "3102" or "31026A" gives an empty
                  // description.
                  if (cellularMccMnc.length() >= 5 && cellularMccMnc.length() < 7) {
                      int index = 0;

                      while (true) {
                          if (index >= cellularMccMnc.length()) {
                              operatorCode = cellularMccMnc;
                              break checkDigits;
                          }

                          if (!Character.isDigit(cellularMccMnc.charAt(index))) {
                              break;
                          }

                          ++index;
                      }
                  }
            operatorCode = null;
          }

          if (operatorCode != null) {
            String cellularDescription = "cellular|" + operatorCode;
            return cellularDescription != null ? cellularDescription : "";
          }
        }

        return "";
      }

      // Any other kind, such as the "other" that currentKey uses for unlisted transports, gets no
      // description and therefore no key.
      default:
        return "";
    }
  }

  public static String sha256Key(byte[] salt, String description) throws NoSuchAlgorithmException {
    // A blank description means the network could not be described, so the key is empty and
    // nothing is hashed.
    if (StringsKt.isBlank(description)) {
      return "";
    }
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        // The salt goes into the digest before the labelled description, so the same network gives
        // different keys under different salts.
        digest.update(salt);
        byte[] label = ("sampleapp-network-v1:" + description).getBytes(Charsets.UTF_8);
      digest.update(label);
        byte[] hash = digest.digest();
        // Only the first 8 bytes of the digest make up the key.
        return CollectionsKt.joinToString(ArraysKt.take(hash, 8), "", "", "", -1, "...", new ByteFormatter(6));

  }

  /**
   * Synchronized on the shared INSTANCE, so checking the cache and updating it happen as one step
   * for every caller.
   */
  public final synchronized String currentKey(Context context) {
      String key;
      try {
          String result;
          compute:
          {
              String operatorCode = null;

              ConnectivityManager connectivityManager = context.getSystemService(ConnectivityManager.class);

              Network network;
              if (connectivityManager != null) {
                  network = connectivityManager.getActiveNetwork();
              } else {
                  network = null;
              }

              NetworkCapabilities caps;
              if (network != null) {
                  caps = connectivityManager.getNetworkCapabilities(network);
              } else {
                  caps = null;
              }

              // A missing network, missing capabilities or a VPN transport all fall through to the
              // empty result below.
              if (network != null && caps != null && !caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                  // A network that lacks NOT_VPN is treated like a VPN and gets an empty key.
                  if (!caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)) {
                      result = "";
                      break compute;
                  }

                  // A cache hit on the same network handle skips the link, telephony and salt
                  // lookups entirely.
                  if (network.getNetworkHandle() == lastNetworkHandle) {
                      result = cachedKey;
                      break compute;
                  }

                  LinkProperties linkProperties = connectivityManager.getLinkProperties(network);
                  String kind;
                  if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                      kind = "wifi";
                  } else if (caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                      kind = "ethernet";
                  } else if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                      kind = "cellular";
                  } else {
                      kind = "other";
                  }

                  String gateway = null;
                  if (linkProperties != null) {
                      Iterable routes = linkProperties.getRoutes();

                      if (routes != null) {
                          Iterator iterator = routes.iterator();

                          RouteInfo defaultRoute = null;
                          while (iterator.hasNext()) {
                              Object item = iterator.next();
                              RouteInfo r = (RouteInfo) item;
                              // Takes the first default route that has an IPv4 gateway; IPv6
                              // default routes are passed over.
                              if (r.isDefaultRoute()
                                      && r.hasGateway()
                                      && r.getGateway() instanceof Inet4Address) {
                                  defaultRoute = r;
                                  break;
                              }
                          }

                          if (defaultRoute != null) {
                              InetAddress gw = defaultRoute.getGateway();
                              if (gw != null) {
                                  gateway = gw.getHostAddress();
                              } else {
                                  gateway = null;
                              }
                          }
                      }
                  }

                  LinkAddress addr = null;

                  if (linkProperties != null) {
                      Iterable addrs = linkProperties.getLinkAddresses();
                      if (addrs != null) {
                          Iterator iterator = addrs.iterator();
                          while (iterator.hasNext()) {
                              Object item = iterator.next();
                              // The first IPv4 link address supplies both localIp and
                              // prefixLength.
                              if (((LinkAddress) item).getAddress() instanceof Inet4Address) {
                                  addr = (LinkAddress) item;
                                  break;
                              }
                          }
                      }
                  }
                  if (!kind.equals("cellular")) {
                      operatorCode = null;
                  } else {
                      Object operator;
                      try {
                          TelephonyManager tm = context.getSystemService(TelephonyManager.class);
                          if (tm != null) {
                              int subId = SubscriptionManager.getDefaultDataSubscriptionId();
                              TelephonyManager subTm = tm.createForSubscriptionId(subId);
                              if (subTm != null) {
                                  operator = subTm.getNetworkOperator();
                              } else {
                                  operator = null;
                              }
                          } else {
                              operator = null;
                          }
                      } catch (Throwable e) {
                          // Any Throwable from the telephony calls becomes a null operator, and
                          // describeNetwork then returns an empty description for the cellular
                          // network.
                          operator = new Failure(e);
                      }

                      if (operator instanceof Failure) {
                          operator = null;
                      }

                      operatorCode = (String) operator;
                  }

                  // The salt is read only on a cache miss; getSalt takes the same lock again,
                  // which Java's reentrant monitors allow.
                  byte[] salt = getSalt(context);
                  String localIp;
                  if (addr != null) {
                      InetAddress a = addr.getAddress();
                      if (a != null) {
                          localIp = a.getHostAddress();
                      } else {
                          localIp = null;
                      }
                  } else {
                      localIp = null;
                  }

                  int prefixLength = -1;
                  if (addr != null) {
                      prefixLength = addr.getPrefixLength();
                  }

                  key = sha256Key(salt,
                                        describeNetwork(
                                            kind,
                                  gateway,
                                  localIp,
                                  prefixLength,
                                  operatorCode));

                  // Only non-empty keys are cached, so a network that cannot be described is
                  // examined again on every call.
                  if (key.length() > 0) {
                      lastNetworkHandle = network.getNetworkHandle();
                      cachedKey = key;
                  }
                  result = key;
                  break compute;
              }

              result = "";
          }

          key = result;
      } catch (Exception e) {
          // Any exception while gathering network data, including NoSuchAlgorithmException from
          // sha256Key, results in an empty key.
          key = "";
      }

    return key;
  }

  /**
   * Returns the stored 32-byte salt. It creates and saves a new one when the stored value is
   * missing, is not valid Base64, or has another length.
   */
  public final synchronized byte[] getSalt(Context context) {
    SharedPreferences prefs = EndpointHelper.prefsInstance.getPrefs(context);
    SharedPreferences.Editor editor;
    byte[] salt;
    String encoded = prefs.getString("network_salt_v1", null);
    if (encoded != null) {
        Object decoded;
        try {
            decoded = Base64.getDecoder().decode(encoded);
        } catch (Throwable e) {
            decoded = new Failure(e);
        }
        // A decoding error becomes null and falls through to generating a fresh salt.
        if (decoded instanceof Failure) {
            decoded = null;
        }
        salt = (byte[]) decoded;
        if (salt != null && salt.length == 32) {
            return salt;
        }
    }
        byte[] freshSalt = new byte[32];
        (new SecureRandom()).nextBytes(freshSalt);
        editor = prefs.edit();
        editor.putString("network_salt_v1", Base64.getEncoder().encodeToString(freshSalt));
        // commit writes the new salt to disk before it is returned; replacing the salt changes
        // every key derived from then on.
        editor.commit();

    return freshSalt;
  }
}
