/*
 * Wraps one address book contact with the delivery channel derived from the stored message
 * deliveries for its numbers, and that channel decides its list badge.
 */
package com.obnezo.app;

import com.obnezo.sdk.data.AddressBookContact;
import com.obnezo.sdk.data.MessageDelivery;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class ContactsItem {
  private static final String TAG = "app_ContactsItem";
  public AddressBookContact contact;
  public ArrayList<String> normalizedNumbers;
  public MessageDelivery.DeliveryVia deliveryVia;
  public MessageDelivery messageDelivery;

  public ContactsItem(AddressBookContact contact) {
    this.contact = contact;
  }

  /**
   * The normalized numbers are computed once and reused. A contact with no numbers gets UNKNOWN.
   * Otherwise deliveryVia is set only when dstBuf, after MessageDelivery.filter, holds as many
   * entries as the contact has numbers; it stays null otherwise, so the adapter retries on the
   * next draw. A cached messageDelivery whose channel no longer matches is dropped.
   */
  public void update(HashMap<String, MessageDelivery> srcBuf, List<MessageDelivery> dstBuf) {
    if (normalizedNumbers == null) {
      normalizedNumbers = contact.getNormalizedNumbers(new ArrayList<String>());
    }

    if (normalizedNumbers.size() == 0) {
      deliveryVia = MessageDelivery.DeliveryVia.UNKNOWN;
    } else {
      MessageDelivery.filter(srcBuf, dstBuf, normalizedNumbers);

      if (dstBuf.size() == normalizedNumbers.size()) {
        deliveryVia = MessageDelivery.getPrimaryDeliveryVia(dstBuf);
      } else {
        deliveryVia = null;
      }
    }

    if (messageDelivery != null && messageDelivery.deliveryVia != deliveryVia) {
      messageDelivery = null;
    }
  }

  /**
   * Only SMS and IP get the badge; null and every other channel return -1.
   */
  public int getBadgeResource() {
    int result;

    if (deliveryVia == null) {
      result = -1;
    } else {
      switch (deliveryVia) {
        case SMS:
        case IP: {
          result = R.drawable.user_badge;
          break;
        }
        default: {
          result = -1;
        }
      }
    }

    return result;
  }
}
