// The rules of the command line analyzers, shown as assignments.
import com.ibm.dtfj.analyzer.jvm.cmdline.DTFJCommandLineBasic
import com.ibm.dtfj.analyzer.jvm.cmdline.DTFJCommandLineCheck
import com.ibm.dtfj.analyzer.jvm.cmdline.DTFJCommandLineVerbose
show assign
basic=DTFJCommandLineBasic:default
jit=DTFJCommandLineBasic:is_JIT_Running
checkJNI=DTFJCommandLineCheck:is_CheckJNI_Set
checkNABounds=DTFJCommandLineCheck:is_CheckNABounds_Set
verboseClass=DTFJCommandLineVerbose:is_VerboseClass_Set
verboseGC=DTFJCommandLineVerbose:is_VerboseGC_Set
verboseJNI=DTFJCommandLineVerbose:is_VerboseJNI_Set
