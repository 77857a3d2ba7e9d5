package callfilter.app.utils

import g.c.c.b.a

class PhoneTypeToken : a<Any>() {

}
