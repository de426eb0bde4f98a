package com.velvevo.scant;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.taskdefs.Sequential;
import org.apache.tools.ant.taskdefs.condition.Condition;
import org.apache.tools.ant.taskdefs.condition.ConditionBase;

/**
 * Performs the nested actions while the condition holds, up to maxRetry attempts.
 */
public class DoWhile extends ConditionBase {
  private Sequential actionsTasks = null;

  private int        maxRetry     = 10;

  private int        retryDelay   = 1;

  private String     retryProperty = "retry.count";

  public void addActions(Sequential t) {
    if (actionsTasks != null)
      throw new BuildException("A unique tag 'actions' is authorized");
    actionsTasks = t;
  }

  /**
   * The maximum number of attempts.
   */
  public void setmaxRetry(int n) {
    // Not validated: 0 still gives one evaluation, a negative value gives none.
    maxRetry = n;
  }

  /**
   * The delay in seconds between two attempts.
   */
  public void setRetryDelay(int retryDelay) {
    if (retryDelay < 0) {
      throw new BuildException("retryDelay must be a non-negative number");
    }
    this.retryDelay = retryDelay;
  }

  public void setRetryProperty(String retryProperty) {
    this.retryProperty = retryProperty;
  }

  /**
   * Requires exactly one nested condition. It is evaluated at most maxRetry + 1 times, for i =
   * 0..maxRetry.
   */
  public void execute() throws BuildException {
    if (countConditions() > 1)
      throw new BuildException("Une seule condition doit être spécifiée");
    if (countConditions() < 1)
      throw new BuildException("Un condition doit être spécifiée");
    Condition c = (Condition) getConditions().nextElement();

    for (int i = 0; i <= maxRetry; i++) {
      // A user property is overwritten on each pass, so the condition and actions see the current
      // attempt index.
      getProject().setUserProperty(retryProperty, String.valueOf(i));
      if (c.eval()) {
        // A condition that still holds at i == maxRetry fails the build before the actions run
        // again.
        if (i == maxRetry) {
          System.out.println("Max atteind!!!!");
          throw new BuildException("Attempt limit reached...", getLocation());
        }
        actionsTasks.perform();
        String msg;
        if (retryDelay > 0) {
          msg = "Attempt [" + i + "]: retrying after " + retryDelay + " s...";
        } else {
          msg = "Attempt [" + i + "]: retrying...";
        }
        log(msg, Project.MSG_DEBUG);
        if (retryDelay > 0) {
          try {
            // Long multiplication avoids int overflow for large delays; a delay of 3 sleeps 3000
            // ms.
            Thread.sleep(retryDelay * 1000L);
          } catch (InterruptedException e) {
            // ignore
          }
        }
      } else {
        // A false condition ends the loop.
        break;
      }
    }
  }

}
