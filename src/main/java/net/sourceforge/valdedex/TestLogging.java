package net.sourceforge.valdedex;

import org.apache.log4j.BasicConfigurator;

public class TestLogging {
    // prints what is logged through Valdedex.cat to the console
    public void init() {
	BasicConfigurator.configure();
    }
}
