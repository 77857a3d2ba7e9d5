package e.o

import kotlinx.coroutines.CoroutineScope

abstract class f_2 : CoroutineScope
