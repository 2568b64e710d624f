/*
 * Receives the top-level parsed items one at a time and, chosen by parameter name, writes each to
 * its table through the content provider as soon as it arrives. Only the event is also kept, for
 * getEvent; unknown names are ignored.
 */
package com.meldavo.database;

import android.content.Context;

/**
 * Data class for keeping data for a Conference
 */

// This class corresponds to the Data entity. It contains an Event object.
public class Data extends CommonHolder {

  private Event event;

  /**
   * Each call inserts at once, so items are stored in the order they are delivered; a second
   * "event" replaces the kept one and is inserted too.
   */
  public void addValue(String paramName, Object paramValue, Context context) {

    if (paramName.equals("event")) {
      event = (Event) paramValue;
      event.insert(context);
    } else if (paramName.equals("session")) {

      ((Session) paramValue).insert(context);
    } else if (paramName.equals("booth")) {

      ((Booth) paramValue).insert(context);
    } 
    else if (paramName.equals("company")) {

      ((Company) paramValue).insert(context);
    }
    else if (paramName.equals("document")) {

      ((Document) paramValue).insert(context);
    } else if (paramName.equals("person")) {

      ((Person) paramValue).insert(context);
    }
    else if (paramName.equals("location")) {

      ((Location) paramValue).insert(context);
    }
    else if (paramName.equals("product")) {

      ((Product) paramValue).insert(context);
    } else if (paramName.equals("more_tab_item")) {

      ((MoreTab) paramValue).insert(context);

    }else if (paramName.equals("track")) {

      ((Track) paramValue).insert(context);

    }else if(paramName.equals("social_tab_item")) {

      ((SocialNetwork) paramValue).insert(context);

    }  else if(paramName.equals("version")) {

        // The version arrives as a plain string and is wrapped in a new Version before it is
        // inserted.
        Version ver = new Version();
        ver.setVersion((String) paramValue);
        ver.insert(context);

    }

  }


  /**
   * This function gets the Event object
   * @return Event object
   */
  public Event getEvent() {
    return event;
  }


}
