// The rules of the deadlock analyzers, shown as assignments.
import com.ibm.dtfj.analyzer.jvm.deadlock.Deadlock
import com.ibm.dtfj.analyzer.jvm.deadlock.Monitors
show assign
deadlock=Deadlock:default
monitors=Monitors:default
above10=Monitors:above10
above100=Monitors:above100
