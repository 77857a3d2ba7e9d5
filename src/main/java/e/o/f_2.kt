package e.o

import c.a.z

abstract class f_2 : z
