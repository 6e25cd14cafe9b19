// Stand-in for the maker's logging library: writes to java.util.logging under the
// name of the class that created the logger.
package com.sonyericsson.cs.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public final class LoggingHandler
{
    public static LoggerInterface createLogger()
    {
        Logger vLogger = Logger.getLogger( StackWalker.getInstance( StackWalker.Option.RETAIN_CLASS_REFERENCE )
                .getCallerClass().getName() );
        return new LoggerInterface()
        {
            @Override
            public void trace( String pMessage, Throwable pThrowable )
            {
                vLogger.log( Level.FINER, pMessage, pThrowable );
            }

            @Override
            public void debug( String pMessage )
            {
                vLogger.fine( pMessage );
            }

            @Override
            public void debug( String pMessage, Throwable pThrowable )
            {
                vLogger.log( Level.FINE, pMessage, pThrowable );
            }

            @Override
            public void info( String pMessage )
            {
                vLogger.info( pMessage );
            }

            @Override
            public void error( String pMessage )
            {
                vLogger.severe( pMessage );
            }
        };
    }
}
