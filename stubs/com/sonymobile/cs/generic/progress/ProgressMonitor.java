// Stand-in for the maker's progress library: nothing calls a member of it.
package com.sonymobile.cs.generic.progress;

public interface ProgressMonitor
{
}
