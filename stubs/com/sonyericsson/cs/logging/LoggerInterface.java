// Stand-in for the maker's logging library. It keeps a single log, so session
// bindings bind nothing.
package com.sonyericsson.cs.logging;

public interface LoggerInterface
{
    default void bindToAllSessions()
    {
    }

    default void removeSessionBindings()
    {
    }

    void trace( String pMessage, Throwable pThrowable );

    void debug( String pMessage );

    void debug( String pMessage, Throwable pThrowable );

    void info( String pMessage );

    void error( String pMessage );
}
