9b3=1,done
8b3,1
N0,true
N1,true
done:
