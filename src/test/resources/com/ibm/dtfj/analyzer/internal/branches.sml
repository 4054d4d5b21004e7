// Tries the script language: assignment from Analyzer:rule, if/else/fi, report, terminate.
//
import com.ibm.dtfj.analyzer.jvm.cmdline.DTFJCommandLineBasic
import com.ibm.dtfj.analyzer.jvm.Header
jit=DTFJCommandLineBasic:is_JIT_Running
main=DTFJCommandLineBasic:default
if (jit=TRUE))
print jit branch taken
else
print jit else taken
fi
if (jit=FALSE) | (main=FATAL))
print wrong branch taken
else
print else branch taken
fi
report Header
terminate ERROR
print after terminate
