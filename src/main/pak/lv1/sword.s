9b2=1,done
8b2,1
O0,true
done:
