6/m1b.s
