9b0=1,done
8b0,1
5500,true
done:
