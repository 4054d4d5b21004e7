// The rules of the crash analyzers, shown as assignments.
import com.ibm.dtfj.analyzer.jvm.crash.DTFJFailure
import com.ibm.dtfj.analyzer.jvm.crash.DTFJGeneralFailure
show assign
failure=DTFJFailure:default
general=DTFJGeneralFailure:default
