9bx33=3,open
8bx33,1
;
open:
9b6=1,done
8b6,1
O7,true
done:
