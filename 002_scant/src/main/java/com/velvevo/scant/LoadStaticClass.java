/*
 * Ant task that asks ClassLoading.forName for the class named by classToLoad, so that the build
 * fails when that class is missing. A null or empty name does nothing.
 */
package com.velvevo.scant;

import eu.scenari.commons.util.lang.ClassLoading;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.taskdefs.Ant;

public class LoadStaticClass extends Ant {

    private String classToLoad = null;

    @Override
    public void execute() throws BuildException {
	    if (classToLoad != null && !classToLoad.equals("")) {
		    try {
		        ClassLoading.forName(classToLoad);
		    } catch (NoClassDefFoundError e) {
		    	throw new BuildException("Class '" + classToLoad + "' defined in the xml init file is missing.");
		    }
	    }
    }

    public void setClassToLoad(String c) {
    	classToLoad = c;
    }

    public String getClassToLoad() {
        return classToLoad;
    }

}
