/*
 * Ant condition that parses two date strings and tests date1 against date2 with before, after or
 * equals. A date that has a pattern goes through SimpleDateFormat; one without a pattern is read
 * as a count of epoch milliseconds.
 */
package com.velvevo.scant;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.ProjectComponent;
import org.apache.tools.ant.taskdefs.condition.Condition;

/**
 * Condition comparing two dates with the operator before, after or equals.
 */
public class CompareDates extends ProjectComponent implements Condition {
  private String operator = "before";
  private String date1 = null;
  private String date2 = null;
  private String date1pattern;
  private String date2pattern;

  public void setOperator(String p) {
    operator = p;
  }

  public void setDate1(String p) {
    date1 = p;
  }

  public void setDate2(String p) {
    date2 = p;
  }

  public void setDate1pattern(String p) {
    date1pattern = p;
  }

  public void setDate2pattern(String p) {
    date2pattern = p;
  }

  public boolean eval() throws BuildException {
    // A missing date or an unknown operator fails before any parsing is done.
    if (date1 == null)
      throw new BuildException("No date1 specified");
    if (date2 == null)
      throw new BuildException("No date2 specified");
    if (operator.equals("before") || operator.equals("after") || operator.equals("equals")) {
      // ok
    } else
      throw new BuildException("Operator must be : after/before/equals : " + operator);

    Date vDate1 = null;
    Date vDate2 = null;
    if (date1pattern != null) {
      DateFormat df1 = new SimpleDateFormat(date1pattern);
      try {
        vDate1 = df1.parse(date1);
      } catch (ParseException e) {
        throw new BuildException("Format de date incorrect (date1) : " + date1);
      }
    } else {
      // With no pattern, a non-numeric value throws NumberFormatException rather than
      // BuildException. Example: date1 "1000" and date2 "2000" with operator before gives true.
      vDate1 = new Date(Long.parseLong(date1));
    }

    if (date2pattern != null) {
      DateFormat df2 = new SimpleDateFormat(date2pattern);
      try {
        vDate2 = df2.parse(date2);
      } catch (ParseException e) {
        throw new BuildException("Format de date incorrect (date2) : " + date2);
      }
    } else {
      vDate2 = new Date(Long.parseLong(date2));
    }

    // Both dates compare at millisecond precision, so equals needs identical instants, not just
    // the same day.
    switch (operator) {
      case "before" :
        return vDate1.before(vDate2);
      case "after" :
        return vDate1.after(vDate2);
      case "equals" :
        return vDate1.equals(vDate2);
      default :
        // The operator was checked above, so this case is never reached.
        return false;
    }

  }
}
