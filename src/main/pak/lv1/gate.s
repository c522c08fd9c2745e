9bx32=3,open
8bx32,1
;
open:
g关卡
