9b1=1,done
8b1,1
P0,true
done:
